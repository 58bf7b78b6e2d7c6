package com.quataro.storage.data_objects;

import java.io.Serializable;

/**
 * The place that a Situation is logged for, known by its id.
 */
public class Cottage implements Serializable {

	private long id;

	public Cottage(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}
}
