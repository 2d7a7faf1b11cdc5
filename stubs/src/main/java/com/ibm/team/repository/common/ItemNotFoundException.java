// Stand-in for the repository common library: an item, or a state of it, that the repository does not hold.
package com.ibm.team.repository.common;

public class ItemNotFoundException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}

	/** @param item the missing item, handed back by {@link #getData()} */
	public ItemNotFoundException(IItemHandle item) {
		this(String.valueOf(item), item);
	}

	public ItemNotFoundException(String message, IItemHandle item) {
		super(message);
		setData(item);
	}
}
