/*
 * Classifies string instructions: SINGLE kinds have no repeat prefix, and MULTI kinds carry repe
 * or repne.
 */
package obrilia;

enum RepeatKind {NONE, SINGLE_IN, SINGLE_OUT, SINGLE_COPY, SINGLE_LOAD, SINGLE_FILL,
	             SINGLE_CMP, SINGLE_SCAN,
	             MULTI_IN, MULTI_OUT, MULTI_COPY, MULTI_LOAD, MULTI_FILL,
	             MULTI_CMP_EQUAL, MULTI_CMP_UNEQUAL, MULTI_SCAN_COUNT, MULTI_SCAN_FIND}
