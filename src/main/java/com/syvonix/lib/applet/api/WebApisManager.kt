package com.syvonix.lib.applet.api

class WebApisManager
