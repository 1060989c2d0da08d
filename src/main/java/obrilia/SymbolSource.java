package obrilia;

/**
 * Records where a symbol came from; createExternalSignature uses CREATED_BY_OBRILIA.
 */
public enum SymbolSource
{
	ENVIRONMENT_SPECIFIC,
	ASM_OPCODE_SUPPORT,

	FROM_LIBRARY_FILE,

	FROM_INFO_FILE,

	CREATED_BY_OBRILIA,

	USER_VIA_GUI,

	OTHER
}
