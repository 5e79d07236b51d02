// Takes a screenshot through the app's accessibility service (opening the accessibility settings
// when it is off, for the user to switch it on) and prints its size.
const accessibility = __builtIns.accessibilityGlobals;
const Intent = $java.use('android.content.Intent');
const Settings = $java.use('android.provider.Settings');
(async () => {
    const waiting = accessibility.getServiceAsync();
    if (accessibility.getService() == null) {
        console.log('accessibility service is off: opening the settings');
        __builtIns.androidContext.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    const service = await waiting;
    const bitmap = await accessibility.takeScreenshot(service, 0);
    console.log(`screenshot: ${bitmap.getWidth()}x${bitmap.getHeight()} (${bitmap.getWidth() * bitmap.getHeight()} pixels)`);
    accessibility.clearCache();
})().catch(e => console.error('screenshot failed: ' + e.message));
