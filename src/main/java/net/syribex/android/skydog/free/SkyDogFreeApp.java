/*
 * Application class for the free build; adds nothing to GameApplication.
 */
package net.syribex.android.skydog.free;

import app.chat.GameApplication;

public class SkyDogFreeApp extends GameApplication {
}
