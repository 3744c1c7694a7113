/*
 * Declares three constants, PHOTO, VIDEO and DOCUMENT, with no other behavior.
 */
package com.lanbetec.cloud.sync.adapter;

public enum AdapterType {
    PHOTO, VIDEO, DOCUMENT
}
