/*
 * The app's window, where the JS screens render. Call notifications and the answer action open it
 * with the call's extras.
 */
package network.obsidio.wallet

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
