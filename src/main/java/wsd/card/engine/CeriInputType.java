/*
 * Fixed set of input kinds, such as TEXT, IMG, DATE and BARCODE.
 */
package wsd.card.engine;

public enum CeriInputType {
	TAG, TEXT, IMG, DATE, BARCODE, IDENTITY, LIST, ELE,
	SPINNER, BUDDY
}
