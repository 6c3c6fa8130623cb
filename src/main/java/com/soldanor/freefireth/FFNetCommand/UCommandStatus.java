/*
 * The declaration order fixes the ordinals: SUCCESSFUL is 0 and ERROE_NULL_RESULT is 1.
 */
package com.soldanor.freefireth.FFNetCommand;

/** How a network command ended; Unity gets the ordinal. */
public enum UCommandStatus
{
	CMD_STATUS_SUCCESSFUL,
	CMD_STATUS_ERROE_NULL_RESULT
}
