// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.app.Activity

/** The activity that hosts YouTubePlayerViews. */
open class YouTubeBaseActivity : Activity()
