/*
 * Receives each converted XTRow; its int result passes back through callbackHandleRow.
 */
package com.velnenor.xperiatransfer.libxt;

interface XTTableHandler {
	public int handleRow(XTRow row);
}
