/*
 * Records how far a permission request has gone: not yet asked, refused once, or refused for good.
 */
package com.fenbevex.sealoneble.dialogs;

public enum PermissionState {
	NOT_YET_ASKED,
	FIRST_DENIAL,
	FINAL_DENIAL
}
