package com.syvonix.lib.applet.externallib.makeramen.roundedimageview

typealias RoundedImageView = com.makeramen.roundedimageview.RoundedImageView
