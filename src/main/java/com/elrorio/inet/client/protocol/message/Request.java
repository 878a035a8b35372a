package com.elrorio.inet.client.protocol.message;

/**
 * A message the client sends and the server answers.
 */
public abstract class Request extends Message {
}
