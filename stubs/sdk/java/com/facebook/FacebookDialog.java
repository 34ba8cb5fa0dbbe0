package com.facebook;

/** Stand-in for the Facebook SDK (a sign-in service): the kind of the SDK's dialogs. */
public interface FacebookDialog {
}
