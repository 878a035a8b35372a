/*
 * The direction of an archive operation: compressing or extracting.
 */
package com.elrorio.archive;

public enum TransferType {
    COMPRESS, EXTRACT
}
