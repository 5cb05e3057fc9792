/*
 * Supplies Tamil text for the app in two forms: four ready-made Tamil emergency sentences as
 * compile-time constants, and a map from English UI text to its Tamil replacement. A caller looks
 * up the exact English string in the map. Lookups are exact and case-sensitive, so "CRITICAL" and
 * "Critical" are different keys, and a key the map lacks gives null from get. Some keys carry
 * trailing spaces, as "Connected to " does, and the Tamil value ends to match (": "), so text
 * appended after either reads the same. A few entries, such as "Sim", map to the same text.
 */
package com.rallelio.app.ui

/**
 * As a Kotlin object this is a single instance, created on first access. The strings map is built
 * once at that moment and is read-only afterwards. The const vals below do not depend on that
 * setup, because the compiler inlines them at each use site.
 */
object Tamil {

    /**
     * A full Tamil sentence, unlike the short "Medical help" button label that the map translates.
     * It is a plain constant, not a map entry, so it does not depend on a lookup key.
     */
    const val MEDICAL_TEXT = "அவசர மருத்துவ உதவி தேவை"
    /**
     * General SOS sentence. Like the other three constants, it is fixed text with no placeholders,
     * so any location detail has to be supplied separately.
     */
    const val SOS_TEXT = "அவசரம்! என் இடத்தில் உடனடி உதவி தேவை."
    /**
     * Covers drinking water and food together. It matches the combined "Water / food" label rather
     * than two separate requests.
     */
    const val SUPPLIES_TEXT = "குடிநீர் மற்றும் உணவு தேவை"
    /**
     * Written in the first-person plural, so it speaks for a group rather than one person.
     */
    const val TRAPPED_TEXT = "நாங்கள் சிக்கியுள்ளோம், வெளியேற முடியவில்லை"

    // Bundled Tamil strings, keyed by the English source text they replace.
    val strings = mapOf(

        // ---- Common / buttons ----
        "Edit" to "திருத்து", "Save" to "சேமி", "Cancel" to "ரத்து", "Back" to "பின்", "Next" to "அடுத்து",
        "Home" to "முகப்பு", "Messages" to "செய்திகள்", "Network" to "வலை", "Inbox" to "உள்பெட்டி", "Sim" to "Sim", "Impact" to "தாக்கம்",

        // ---- SOS composer ----
        "Start RalleLio" to "RalleLio தொடங்கு",
        "getting GPS…" to "இருப்பிடம் பெறுகிறது…",
        "tap to send" to "அனுப்ப அழுத்தவும்",
        "Starting mesh relay…" to "இணைப்பு தொடங்குகிறது…",
        "Scanning for nearby phones…" to "அருகிலுள்ள கைபேசிகளைத் தேடுகிறது…",
        "Connected to " to "இணைக்கப்பட்டது: ",
        "SOS message" to "SOS செய்தி",
        "Medical help" to "மருத்துவ உதவி",
        "Trapped" to "சிக்கியுள்ளோம்",
        "Water / food" to "தண்ணீர் / உணவு",
        "Urgency" to "அவசர நிலை",
        "CRITICAL" to "மிக அவசரம்", "HIGH" to "அதிகம்", "MEDIUM" to "நடுத்தரம்", "LOW" to "குறைவு",
        "My situation (sent with every SOS)" to "என் நிலைமை (ஒவ்வொரு SOS உடனும் அனுப்பப்படும்)",
        "People" to "நபர்கள்", "Elderly" to "முதியவர்", "Children" to "குழந்தைகள்",
        "Injured" to "காயம்", "Disabled" to "மாற்றுத்திறனாளி",
        "Water level" to "நீர் மட்டம்", "none" to "இல்லை", "knee" to "முழங்கால்", "waist" to "இடுப்பு", "chest" to "மார்பு", "roof" to "கூரை",
        "Connection status" to "இணைப்பு நிலை",

        // ---- Household setup ----
        "About your household" to "உங்கள் குடும்பம் பற்றி",
        "Rescuers see this with every SOS, so they bring the right help." to "ஒவ்வொரு SOS உடனும் மீட்பவர்கள் இதைப் பார்ப்பார்கள், சரியான உதவியைக் கொண்டு வருவார்கள்.",
        "Your name" to "உங்கள் பெயர்", "People with you" to "உங்களுடன் உள்ளவர்கள்",
        "Anyone who needs extra help?" to "கூடுதல் உதவி தேவைப்படுபவர்கள் உள்ளனரா?",
        "You can change this any time on the Home screen." to "முகப்புத் திரையில் எப்போது வேண்டுமானாலும் மாற்றலாம்.",

        // ---- Role choice ----
        "How will this phone help?" to "இந்தக் கைபேசி எப்படி உதவும்?",
        "Every phone relays SOS for others automatically." to "ஒவ்வொரு கைபேசியும் மற்றவர்களின் SOS-ஐத் தானாக அனுப்பும்.",
        "Citizen" to "பொதுமக்கள்",
        "Send SOS for my family and relay for neighbours" to "என் குடும்பத்துக்காக SOS அனுப்பி, அண்டை வீட்டாருக்கும் உதவும்",
        "Rescue carrier" to "மீட்பு வாகனம்",
        "Boat, NDRF/SDRF team or ambulance: carry SOS out of dead zones" to "படகு, NDRF/SDRF குழு அல்லது ஆம்புலன்ஸ்: தொடர்பில்லாத பகுதியிலிருந்து SOS-ஐ எடுத்துச் செல்லும்",
        "Control-room gateway" to "கட்டுப்பாட்டு அறை நுழைவாயில்",
        "Has internet: uploads every SOS to the district dashboard" to "இணையம் உள்ளது: ஒவ்வொரு SOS-ஐயும் மாவட்டக் கட்டுப்பாட்டு அறைக்கு அனுப்பும்",

        // ---- Gateway / citizen buttons ----
        "I have internet – act as gateway" to "இணையம் உள்ளது – நுழைவாயிலாகச் செயல்படு",
        "Receive SOS from the mesh and forward them online" to "அருகிலுள்ள SOS-களைப் பெற்று இணையத்தில் அனுப்பும்",
        "I'm safe" to "பாதுகாப்பாக உள்ளேன்",

        // ---- Rescue carrier ----
        "Rescue carrier (boat / NDRF / ambulance)" to "மீட்பு வாகனம் (படகு / NDRF / ஆம்புலன்ஸ்)",
        "Carries SOS out of the dead zone and uploads them when it reaches signal" to "தொடர்பில்லாத பகுதியிலிருந்து SOS-களை எடுத்துச் சென்று, சிக்னல் கிடைத்ததும் அனுப்பும்",

        // ---- Replies from the control room ----
        "Rescue team on the way" to "மீட்புக் குழு வருகிறது", "Marked rescued" to "மீட்கப்பட்டதாகக் குறிக்கப்பட்டது",
        "Stay where you are. Keep this phone on." to "இருக்கும் இடத்திலேயே இருங்கள். கைபேசியை அணைக்காதீர்கள்.",
        "From the district control room" to "மாவட்டக் கட்டுப்பாட்டு அறையிலிருந்து"
    )
}
