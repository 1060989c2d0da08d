/*
 * Wraps one Address, marked Nonnull by annotation only; no runtime null check is made.
 */
package obrilia;

import javax.annotation.Nonnull;

public class GuiTarget
{
	@Nonnull
	private final Address target;

	public GuiTarget(@Nonnull Address target) {
		this.target = target;
	}

	public @Nonnull
	Address getTarget() {
		return target;
	}
}
