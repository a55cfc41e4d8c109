/*
 * Marker for every protocol callback, so an operate can take any listener as one type and cast it.
 */
package com.evmero.protocol.listener.base

interface IListener
