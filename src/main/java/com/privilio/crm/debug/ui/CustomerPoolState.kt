/*
 * Thin generic getters and setters over Compose MutableState, so each named call reads or writes
 * exactly one state value and its readers recompose.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

// The customer pool's action pieces read and write the state they share through these.
internal fun <T> readRows(state: MutableState<T>): T = state.value
internal fun <T> readSelected(state: MutableState<T>): T = state.value
/**
 * A null owner reads as empty text instead of null.
 */
internal fun readOwner(state: MutableState<String?>): String = state.value.orEmpty()
internal fun <T> readReason(state: MutableState<T>): T = state.value
internal fun <T> readRevision(state: MutableState<T>): T = state.value
/**
 * Every setter replaces the whole value; the state object itself decides whether readers
 * recompose.
 */
internal fun <T> setBusy(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelected(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRevision(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setOwner(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setReason(state: MutableState<T>, value: T) { state.value = value }
