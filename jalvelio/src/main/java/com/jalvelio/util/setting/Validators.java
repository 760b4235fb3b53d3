/*
 * Validators that either clamp a number into [min, max] and derive a step size, or substitute a
 * default for null.
 */
package com.jalvelio.util.setting;

public class Validators {

	public static class MinMaxLongValidator implements RangeValidator<Long> {
		private final long min;
		private final long max;
		private final long dflt;

		public MinMaxLongValidator(long min, long max, long dflt) {
			this.min = min;
			this.max = max;
			this.dflt = dflt;
		}

		public Long validate(Long value) {
			// Null yields the default. Otherwise the value is clamped: with min 0 and max 10, 15
			// becomes 10 and -3 becomes 0. If min exceeds max, max is returned.
			if (value == null) {
				return Long.valueOf(this.dflt);
			}
			return Long.valueOf(Math.min(Math.max(this.min, value.longValue()),
					this.max));
		}

		public Long min() {
			return Long.valueOf(this.min);
		}

		public Long max() {
			return Long.valueOf(this.max);
		}

		public Long step() {
			// Small ranges give a fixed step; larger ones use max. With min 0 and max 50000, log10
			// is about 4.7, which rounds to 5, so the step is 10^3 = 1000. A range of 500 gives
			// 10.
			long range = this.max - this.min;
			if (range <= 100L) {
				return Long.valueOf(1L);
			}
			if (range <= 1000L) {
				return Long.valueOf(10L);
			}
			return Long.valueOf((long) Math.pow(10.0D, Math.round(Math
					.log10(this.max)) - 2L));
		}
	}

	public static class MinMaxIntValidator implements
			RangeValidator<Integer> {
		private final int min;
		private final int max;
		private final int dflt;

		public MinMaxIntValidator(int min, int max, int dflt) {
			this.min = min;
			this.max = max;
			this.dflt = dflt;
		}

		public Integer validate(Integer value) {
			if (value == null) {
				return Integer.valueOf(this.dflt);
			}
			return Integer.valueOf(Math.min(
					Math.max(this.min, value.intValue()), this.max));
		}

		public Integer min() {
			return Integer.valueOf(this.min);
		}

		public Integer max() {
			return Integer.valueOf(this.max);
		}

		public Integer step() {
			int range = this.max - this.min;
			if (range <= 100) {
				return Integer.valueOf(1);
			}
			if (range <= 1000) {
				return Integer.valueOf(10);
			}
			// Same rule as the long version, computed in double and cast to int.
			return Integer.valueOf((int) Math.pow(10.0D, Math.round(Math
					.log10(this.max)) - 2L));
		}
	}

	public static class DefaultValidator<T> implements Validator<T> {
		private final T dflt;

		public DefaultValidator(T dflt) {
			this.dflt = dflt;
		}

		public T validate(T value) {
			return value != null ? value : this.dflt;
		}
	}
}
