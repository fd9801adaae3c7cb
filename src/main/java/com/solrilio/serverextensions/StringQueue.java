/*
 * Ring of at most 8 strings kept from oldest to newest; add moves an existing equal string to the
 * newest slot through refresh, otherwise appends, overwriting the oldest when full. toString joins
 * oldest to newest with ';' and caches the result until the order changes.
 */
package com.solrilio.serverextensions;

import java.io.Serializable;

public class StringQueue implements java.io.Serializable
{
	private static final long serialVersionUID = -1336161598259224897L;

	private static final int SIZE = 8;

	private String[] elements = new String[SIZE];
	private int oldest = 0;
	private int count = 0;
	private String toStringCache = "";

	public void add(String element)
	{
		int i = oldest;

		for (int j=0; j<count; j++)
		{
			if (this.elements[i].equals(element))
			{
				this.refresh(i);
				return;
			}
			i = (i+1)%SIZE;
		}

		this.toStringCache = null;
		if (count == SIZE)
		{
			this.elements[oldest] = element;
			oldest = (oldest + 1)%SIZE;
		}
		else
		{
			elements[(oldest + count)%SIZE] =  element;
			count++;
		}
	}

	public void refresh(int index)
	{
		if (count > 1)
		{
			if (index != (oldest + count -1)%SIZE)
			{
				// HAY MAS DE UNO Y NO ES EL ULTIMO
				this.toStringCache = null;
				String elem = elements[index];
				int elementsToMove = 0;

				// E.g. oldest 6, count 5 (slots 6,7,0,1,2) and index 7 give 5-1-1 = 3 moves: slot
				// 7 takes slot 0, 0 takes 1, 1 takes 2, and the element lands in slot 2.
				if (oldest <= index)
					elementsToMove = count - (index - oldest) -1;
				else
					elementsToMove = count - (index + SIZE - oldest) -1;
				for (int i=0; i < elementsToMove; i++)
				{
					if (index +1 == SIZE)
					{
						elements[index] = elements[0];
						index = 0;
					}
					else
					{
						elements[index] = elements[index+1];
						index++;
					}
				}
				elements[index] = elem;
			}
		}
	}

	public String toString()
	{
		if (this.toStringCache != null)
			return this.toStringCache;

		StringBuffer sb = new StringBuffer();
		int i = oldest;
		for (int j=0; j<count;j++)
		{
			sb.append(elements[i]);
			if (j+1 < count)
				sb.append(';');

			i = (i+1)%SIZE;
		}
		this.toStringCache = sb.toString();
		return this.toStringCache;
	}
}
