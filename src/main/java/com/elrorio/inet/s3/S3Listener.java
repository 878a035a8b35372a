package com.elrorio.inet.s3;

import java.util.EventListener;

/** Listener type that S3Manager registers. */
public interface S3Listener extends EventListener {
}
