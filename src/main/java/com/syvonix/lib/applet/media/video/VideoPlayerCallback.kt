package com.syvonix.lib.applet.media.video

// The callback a player context hands to its video player view (setVideoCallback); it declares no methods.
interface VideoPlayerCallback
