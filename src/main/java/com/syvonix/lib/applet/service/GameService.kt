package com.syvonix.lib.applet.service

/**
 * The script runtime of a game applet.
 */
class GameService
