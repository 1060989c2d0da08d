/*
 * A labeled user input binding a typed name from the [globals] section to a raw address. Equality
 * uses both address and name source, while ordering uses the address alone, so sorted sets keep
 * one global per address.
 */
package obrilia;

import com.google.common.primitives.Longs;

import javax.annotation.Nullable;

public final class GlobalSymbol extends UserInput implements Comparable<GlobalSymbol>
{
	private final long address;
	private final TypedName nameSource;

	public GlobalSymbol(@Nullable String label, long address, TypedName nameSource)
	{
		super(label);
		this.address = address;
		this.nameSource = nameSource;
	}

	public long getAddress()
	{
		return address;
	}

	public String getName()
	{
		return nameSource.getName();
	}

	public Type getType()
	{
		return nameSource.getType();
	}

	/**
	 * The [globals] section gives a type and a name only, so a global has no initial value.
	 */
	public Expression2 getInitializer()
	{
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GlobalSymbol that = (GlobalSymbol) o;

		if (address != that.address) return false;
		// Two globals are equal only when their addresses match and their name sources are equal,
		// or both name sources are null.
		return !(nameSource != null ? !nameSource.equals(that.nameSource) : that.nameSource != null);

	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit address into an int by XORing its high and low halves, then mixes in
		// the name source.
		int result = (int)(address ^ (address >>> 32));
		result = 31 * result + (nameSource != null ? nameSource.hashCode() : 0);
		return result;
	}

	public int compareAddress(GlobalSymbol o)
	{
		return Longs.compare(this.address, o.address);
	}

	/**
	 * Compares addresses only, so two globals at the same address with different names compare as
	 * 0.
	 */
	public int compareTo(GlobalSymbol o)
	{
		return compareAddress(o);
	}
}
