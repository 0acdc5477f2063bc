package com.syvonix.lib.applet.service.domain

/**
 * Checks request domains against the applet's allowed domains.
 */
class DomainChecker
