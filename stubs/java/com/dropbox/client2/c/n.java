// Stand-in for the cloud-storage SDK: the access type of a session.
package com.dropbox.client2.c;

public enum n {
	APP_FOLDER
}
