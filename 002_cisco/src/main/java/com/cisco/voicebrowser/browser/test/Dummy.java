package com.cisco.voicebrowser.browser.test;

/**
 *	Placeholder class. No functionality.
 */
class Dummy { }
