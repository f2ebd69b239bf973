package app.overlay.service

object AidlConstants {
    /** Class name of the exported AIDL service (declared in the manifest) that another package must expose. */
    const val HT_AIDL_SERVICE_NAME = "com.cylerex.inner.overlay.aidl.FullTranslateService"
}
