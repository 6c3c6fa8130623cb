package com.ixtefen.opsysext;

/**
 * The common type of the OS-extension callbacks Unity hands in.
 */
public interface IOpSysExtCallback {
}
