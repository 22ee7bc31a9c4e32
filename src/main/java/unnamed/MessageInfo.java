package unnamed;

public final class MessageInfo
{
	public final LiteMessage defaultInstance;
	public final String info;
	public final Object[] objects;
	public final int flags;

	public MessageInfo(LiteMessage s, String i, Object[] o)
	{
		defaultInstance = s;
		info = i;
		objects = o;

		// Flags are packed into the leading chars: chars in the surrogate range
		// carry 13 bits each, the first char below it ends the value.
		char c = i.charAt(0);
		if (c < Character.MIN_HIGH_SURROGATE)
		{
			this.flags = c;
		} else
		{
			int result = c & 0x1FFF;
			int shift = 13;
			int index = 1;
			while ((c = i.charAt(index++)) >= Character.MIN_HIGH_SURROGATE)
			{
				result |= (c & 0x1FFF) << shift;
				shift += 13;
			}
			this.flags = result | (c << shift);
		}

	}

	public final int getSyntax()
	{
		if ( (this.flags & 0x1) != 0)
		{
			return 1;
		} else if ((this.flags & 4) == 4)
		{
			return 3;
		} else
		{
			return 2;
		}

	}
}
