package inferno.sim;

import merlin.Intl;

/**
 * Column headers of the simulator's result files: the fixed (English) text written to the file and its
 * translation shown in the user interface.
 */
public final class WriterIntl {
	private WriterIntl() {
	}

	/** One column header (or header suffix). */
	public static final class ColHeader {
		/** The text in the file; never translated. */
		public final String fileStr;
		/** The text shown to the user. */
		public final String intlStr;

		/**
		 * @param fileStr text in the file
		 * @param intlStr text shown
		 */
		public ColHeader(String fileStr, String intlStr) {
			this.fileStr = fileStr;
			this.intlStr = intlStr;
		}
	}

	/** A header written as en and shown translated. */
	public static ColHeader of(String en) {
		return new ColHeader(en, Intl.intl(en));
	}
}
