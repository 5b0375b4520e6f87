package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;

public enum RecordStatus {
	Modified,
	Deleted,
	Inserted;

	/**
	 * Convert rs (record status) into enum.
	 *
	 * @param rsStr value of rs (record status) attribute
	 * @return enum value corresponded to specified string
	 */
	public static RecordStatus of(String rsStr) {
		//If no record status then row is new inserted
        if (rsStr == null) {
            return Inserted;
        } else if (rsStr.length() == 0) {
            return Inserted;
        } else if (rsStr.equals("i")) {
            return Inserted;
        } else if (rsStr.equals("m")) {
            return Modified;
        } else if (rsStr.equals("d")) {
            return Deleted;
        } else {
            // Any value other than null, empty, "i", "m" or "d" throws here, including upper-case
            // letters.
            throw new IllegalArgumentException("Invalid @rs value '" + rsStr + "'");
        }
	}

	/**
	 * Reads the "rs" attribute, so a missing attribute counts as Inserted.
	 */
	public static RecordStatus of(XmlResponseElement response) {
		return RecordStatus.of(response.getAttributeValue("rs"));
	}

}
