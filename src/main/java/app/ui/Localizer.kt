/*
 * Picks the interface language and turns the app's fixed English UI strings into Spanish or
 * French. currentLanguage resolves a code from a saved preference, then the device's first locale,
 * then a fallback. It checks each candidate against the keys of languageNames, so only offered
 * codes or the English fallback come back. translate takes such a code: English and any unknown
 * code pass the text through. Spanish and French first try an exact lookup in translations, then a
 * table of prefixes for strings that end in dynamic values. Both maps are built when the object is
 * first used.
 */
package app.ui

import android.content.Context

/**
 * The interface language and the fixed translations of the UI strings.
 */
object Localizer {

    /** The offered languages, in display order. */
    val languageNames: LinkedHashMap<String, String> = linkedMapOf(
        "en" to "English",
        "es" to "Español",
        "fr" to "Français",
    )

    /** The language the user explicitly chose, or — when none has been chosen — the device locale, or English. */
    fun currentLanguage(context: Context): String {
        // Reads the chosen code from the private "store_language" preferences file under key
        // "code". getString yields null when nothing has been stored, which hands the choice on to
        // the device locale.
        val saved = context.getSharedPreferences("store_language", Context.MODE_PRIVATE)
            .getString("code", null)
        // Takes the language code of the first, highest-priority device locale, for example "fr"
        // for a French locale. An empty locale list or a null first entry yields null, so English
        // is used unless an offered saved code applies; a device language that is not offered,
        // such as "de", is skipped the same way.
        val device = context.resources.configuration.locales.let { list ->
            if (!list.isEmpty && list[0] != null) list[0].language else null
        }
        // The membership tests below check the map's keys, the language codes, not the display
        // names. A saved code is used only while it is still offered. Otherwise the device
        // language is used, then English. Example: saved "de" on a French device gives "fr".
        return saved?.takeIf { it in languageNames }
            ?: device?.takeIf { it in languageNames }
            ?: "en"
    }

    /** Maps a fixed English UI string to [language], returning it unchanged for any other language or anything unmatched. */
    fun translate(text: String, language: String): String {
        // Each translation list holds Spanish at index 0 and French at index 1, so the code
        // selects the column. "en" and any code without a column leave the function at once with
        // the text unchanged, since the English strings are the keys themselves.
        val column = when (language) {
            "es" -> 0
            "fr" -> 1
            else -> return text
        }
        // Whole strings are tried before prefixes so exact entries win. "Installed from Google
        // Play" and "Available on Google Play" get their own wording instead of being caught by
        // the "Installed " or "Available " prefixes below. A matching key returns only the chosen
        // column.
        translations[text]?.let { return it[column] }
        // Parameterised strings: translate the fixed prose and keep every dynamic value as-is.
        for ((english, repl) in listOf(
            "Store v" to listOf("Tienda v", "Boutique v"),
            "Catalogue v" to listOf("Catálogo v", "Catalogue v"),
            "Package: " to listOf("Paquete: ", "Paquet : "),
            "Category: " to listOf("Categoría: ", "Catégorie : "),
            "Compatibility: " to listOf("Compatibilidad: ", "Compatibilité : "),
            "Permissions: " to listOf("Permisos: ", "Autorisations : "),
            "Privacy policy: " to listOf("Política de privacidad: ", "Politique de confidentialité : "),
            "Download size: " to listOf("Tamaño de descarga: ", "Taille du téléchargement : "),
            "Last problem: " to listOf("Último problema: ", "Dernier problème : "),
            "Installed " to listOf("Instalada ", "Installée "),
            "Available " to listOf("Disponible ", "Disponible "),
        )) {
            // Prefixes are tested in list order and the first match returns, so a string never
            // gets two prefix translations. None of these prefixes begins another, so the order
            // does not change which one matches. Example: "Package: org.sample" in Spanish becomes
            // "Paquete: org.sample".
            if (text.startsWith(english)) {
                // The remainder after the English prefix is kept, except for a few fixed phrases
                // that can appear in it. "not required" is replaced before "required" so that it
                // becomes one phrase; in the other order, French "Permissions: not required" would
                // end as "Autorisations : not requis" instead of "Autorisations : non requis".
                // Example: French "Installed 2.1 · checked today" becomes "Installée 2.1 · vérifié
                // today".
                return repl[column] + text.removePrefix(english)
                    .replace(" · checked ", if (column == 0) " · comprobado " else " · vérifié ")
                    .replace(" · never checked on this phone", if (column == 0) " · nunca comprobado en este teléfono" else " · jamais vérifié sur ce téléphone")
                    .replace(" (build ", if (column == 0) " (compilación " else " (version ")
                    .replace("not required", if (column == 0) "no necesarios" else "non requis")
                    .replace("required", if (column == 0) "necesarios" else "requis")
            }
        }
        // Reached for Spanish or French text with neither an exact entry nor a known prefix, for
        // example an app name, which is then shown exactly as given.
        return text
    }

    /**
     * The UI word list: English -> (Spanish, French). Keys must match the English string exactly.
     */
    val translations: Map<String, List<String>> = mapOf(
        // ---- Titles and chrome --------------------------------------------------------------
        "Pharoah Apps updates" to listOf("Actualizaciones de Larkspur Hub", "Mises à jour Larkspur Hub"),
        "Tells you when a verified update for a Pharoah app is ready." to listOf("Te avisa cuando hay una actualización verificada de una aplicación Larkspur.", "Vous informe lorsqu’une mise à jour vérifiée d’une application Larkspur est disponible."),
        "Language" to listOf("Idioma", "Langue"),
        "Back" to listOf("Volver", "Retour"),
        "Checking…" to listOf("Comprobando…", "Vérification…"),
        "Check now" to listOf("Comprobar ahora", "Vérifier maintenant"),
        "Allow app installs from Pharoah Apps" to listOf("Permitir instalaciones desde Larkspur Hub", "Autoriser les installations depuis Larkspur Hub"),
        "Android requires you to allow 'Install unknown apps' for Pharoah Apps once before it can install or update apps. Every first install still shows Android's confirmation dialog." to listOf("Android requiere permitir «Instalar aplicaciones desconocidas» para Larkspur Hub antes de instalar o actualizar. Cada primera instalación sigue mostrando la confirmación de Android.", "Android exige d’autoriser « Installation d’applications inconnues » pour Larkspur Hub avant toute installation ou mise à jour. Chaque première installation affiche toujours la confirmation Android."),
        "Open Install unknown apps settings" to listOf("Abrir ajustes de instalación de aplicaciones", "Ouvrir les paramètres d’installation des applications"),
        "Search apps by name, summary or package" to listOf("Buscar por nombre, descripción o paquete", "Rechercher par nom, description ou paquet"),
        "Pharoah Apps updates are not configured on this build." to listOf("Las actualizaciones no están configuradas en esta versión.", "Les mises à jour ne sont pas configurées dans cette version."),
        "This copy of Pharoah Apps has no update-catalogue key, so it cannot verify app releases and will not install any." to listOf("Esta copia no tiene clave del catálogo y no puede verificar ni instalar versiones.", "Cette copie ne possède pas de clé du catalogue et ne peut ni vérifier ni installer des versions."),
        "Last check failed" to listOf("La última comprobación falló", "La dernière vérification a échoué"),
        "The versions below are from the last update list this phone verified." to listOf("Las versiones siguientes proceden del último catálogo verificado por este teléfono.", "Les versions ci-dessous proviennent du dernier catalogue vérifié par ce téléphone."),
        "Channel notice" to listOf("Aviso del canal", "Avis du canal"),
        "Available on Google Play" to listOf("Disponible en Google Play", "Disponible sur Google Play"),
        "Managed via Google Play Store" to listOf("Gestionada por Google Play Store", "Gérée par Google Play Store"),
        "Releases are signed and verified on this device before Android is asked to install them. Nothing is downloaded or installed without you tapping Install or Update." to listOf("Las versiones se firman y verifican en este dispositivo antes de solicitar su instalación a Android. No se descarga ni instala nada sin pulsar Instalar o Actualizar.", "Les versions sont signées et vérifiées sur cet appareil avant de demander leur installation à Android. Aucun téléchargement ni installation sans appuyer sur Installer ou Mettre à jour."),
        "What's new" to listOf("Novedades", "Nouveautés"),
        "Android needs your confirmation to finish this install. Tap Confirm install." to listOf("Android necesita tu confirmación para completar la instalación. Pulsa Confirmar instalación.", "Android attend votre confirmation pour terminer l’installation. Appuyez sur Confirmer l’installation."),
        "About this app" to listOf("Acerca de esta aplicación", "À propos de cette application"),
        "Release notes" to listOf("Notas de la versión", "Notes de version"),
        "Screenshots" to listOf("Capturas de pantalla", "Captures d’écran"),
        // ---- Buttons, pills, and facts ------------------------------------------------------
        "Install" to listOf("Instalar", "Installer"),
        "Update" to listOf("Actualizar", "Mettre à jour"),
        "Confirm install" to listOf("Confirmar instalación", "Confirmer l’installation"),
        "Up to date" to listOf("Actualizada", "À jour"),
        "Installed from Google Play" to listOf("Instalada desde Google Play", "Installée depuis Google Play"),
        "Not compatible" to listOf("No compatible", "Non compatible"),
        "Withdrawn" to listOf("Retirada", "Retirée"),
        "No release yet" to listOf("Aún no hay versión", "Aucune version disponible"),
        "Refused" to listOf("Rechazada", "Refusée"),
        "Not installed on this device" to listOf("No instalada en este dispositivo", "Non installée sur cet appareil"),
        // ---- Filters ------------------------------------------------------------------------
        "All" to listOf("Todas", "Toutes"),
        "Media" to listOf("Multimedia", "Multimédia"),
        "Security" to listOf("Seguridad", "Sécurité"),
        "Privacy" to listOf("Privacidad", "Confidentialité"),
        "Tools" to listOf("Herramientas", "Outils"),
        "Productivity" to listOf("Productividad", "Productivité"),
        "Comms" to listOf("Comunicación", "Communication"),
        // ---- Notifications and statuses -----------------------------------------------------
        "Could not reach the update server" to listOf("No se pudo conectar con el servidor de actualizaciones", "Connexion au serveur de mises à jour impossible"),
        "Pharoah Apps updates are not configured on this build" to listOf("Las actualizaciones no están configuradas en esta versión", "Les mises à jour ne sont pas configurées dans cette version"),
        "Updates ready" to listOf("Actualizaciones disponibles", "Mises à jour disponibles"),
        "Tap to review your Pharoah app updates" to listOf("Pulsa para revisar las actualizaciones de Larkspur", "Appuyez pour consulter les mises à jour Larkspur"),
        "App confirmation waiting" to listOf("Confirmación de instalación pendiente", "Confirmation d’installation en attente"),
        "Tap to confirm the install" to listOf("Pulsa para confirmar la instalación", "Appuyez pour confirmer l’installation"),
        // ---- Progress -----------------------------------------------------------------------
        "Downloading…" to listOf("Descargando…", "Téléchargement…"),
        "Installing…" to listOf("Instalando…", "Installation…"),
        "Preparing confirmation…" to listOf("Preparando confirmación…", "Préparation de la confirmation…"),
        "Waiting for Android…" to listOf("Esperando a Android…", "En attente d’Android…"),
    )
}
