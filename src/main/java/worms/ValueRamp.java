/*
 * Ramps one landscape cell's height over ten ticks, through the shared static host. targetVal is a
 * total change, not an end height, and each tick adds a tenth of it.
 */
package worms;

public final class ValueRamp
{
	public static Landscape host;
	public int index;
	public int step;
	public int value;
	public int remaining;
	public boolean active;
	
	public ValueRamp(Landscape parent)
	{
		host = parent;
		active = false;
	}
	
	public final void start(int index, int targetVal)
	{
		this.index = index;
		value = Landscape.getHeight(index);
		remaining = 10;
		step = targetVal / 10;
		active = true;
	}
	
	public final void tick()
	{
		remaining--;
		value += step;
		host.setCellHeight(index, value);
		if (remaining == 0)
			active = false;
	}
}
