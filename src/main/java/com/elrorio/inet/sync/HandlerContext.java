package com.elrorio.inet.sync;

/**
 * The session a negotiation strategy works for.
 */
interface HandlerContext
{
}
