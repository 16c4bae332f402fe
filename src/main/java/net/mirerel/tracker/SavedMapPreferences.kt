package net.mirerel.tracker

/** The map page's selection as it is saved natively and restored into the page. */
data class SavedMapPreferences(
    val imei: String?,
    val mode: String,
    val group: String?,
    val date: String?,
)
