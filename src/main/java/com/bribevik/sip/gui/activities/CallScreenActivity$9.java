package com.bribevik.sip.gui.activities;

// synthetic class
final class CallScreenActivity$9
{
}
