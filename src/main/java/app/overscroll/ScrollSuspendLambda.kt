package app.overscroll

class ScrollSuspendLambda(val scrollState: o.m_2, val effect: o.k_2) : suspend (c3.d0_2) -> Unit
{
    override suspend fun invoke(scope: c3.d0_2)
    {
        // The coroutine scope is unused; only effect is passed to scrollState.a.
        this.scrollState.a(this.effect)
    }
}
