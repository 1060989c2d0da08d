/*
 * Fixed set of categories, each carrying a short display label set by its constructor and read
 * through the label field.
 */
package obrilia;

enum Category
{
	GBA_PROBLEMS("Issues"),
	GLOBAL_ASM("Global asm"),
	DECOMPILE("Decompile"),
	FUNCTIONS("Functions"),
	CALL_REFERENCE("Call refs"),
	GLOBAL_REFERENCE("Global refs"),
	ADDRESS_INFO("Info"),
	SYMBOLS("Symbols"),
	SECTIONS("Sections"),
	STATUS_EVENTS("Events");

	final String label;

	Category(String label)
	{
		this.label = label;
	}
}
