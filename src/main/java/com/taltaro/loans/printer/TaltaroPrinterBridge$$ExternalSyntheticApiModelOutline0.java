/*
 * Declares an empty final class with no fields or methods.
 */
package com.taltaro.loans.printer;

public final /* synthetic */ class TaltaroPrinterBridge$$ExternalSyntheticApiModelOutline0 {
}
