/*
 * A shared empty callback for places that need a function but no action.
 */
package com.velvoza.sonidostickers.ui

internal val NoOp: () -> Unit = {}
