/*
 * Checks string lengths against a column's schema maximum and computes a timestamp a given number
 * of days earlier.
 */
package com.me.smp.applicationcontrol.core.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCtrlCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(AppCtrlCommonUtil.class.getName());

	/**
	 * An unknown table or column, or any other error, is logged and treated as invalid.
	 */
	public static boolean isStringSizeValid(String value, String tableName, String colName) {
		try {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(colName);
			int length = columnDefinition.getMaxLength();
			return isStringSizeValid(value, length);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while validating size of {0}: {1}", new Object[] {value, e});
		}
		return false;
	}

	/**
	 * Surrounding whitespace is not counted, e.g. "ab " fits length 2; a null value throws.
	 */
	public static boolean isStringSizeValid(String value, int length) {
		if (value.trim().length() > length) {
			return false;
		}
		return true;
	}

	/**
	 * A null currentTime means now; for example, 2 days before 1,000,000,000 gives 827,200,000,
	 * and negative days move forward.
	 */
	public static long getCurrentTimeMillisBeforeNDays(int days, Long currentTime) {
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		return (currentTime  - (days * 86400000L));
	}
}
