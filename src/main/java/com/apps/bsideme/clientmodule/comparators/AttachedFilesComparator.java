package com.apps.bsideme.clientmodule.comparators;

import com.apps.bsideme.clientmodule.model.AttachedFile;

import java.util.Comparator;

/**
 * The
 * 
 * <code>AttachedFilesComparator</code> implements Comparator interface for {@link AttachedFile}.
 * <br/>
 * 
 */
public class AttachedFilesComparator implements Comparator<AttachedFile> {

	/**
	 * Delegates to AttachedFile's natural ordering, so sorting with this matches sorting without a
	 * comparator.
	 */
	@Override
	public int compare(AttachedFile lhs, AttachedFile rhs) {
		return lhs.compareTo(rhs);
	}

}
