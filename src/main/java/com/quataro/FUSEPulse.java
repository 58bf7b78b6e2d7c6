package com.quataro;

import java.util.Random;
import java.util.Vector;

/**
 * A thread that calls pulse() on every registered object, waiting
 * between min and max milliseconds before each round.
 */
public class FUSEPulse extends Thread {

	private int min;
	private int max;
	private Random random = new Random();
	private Vector pulsing = new Vector();

	public FUSEPulse(int min, int max)
	{
		super("FUSEPulse");
		this.min = min;
		this.max = max;
		start();
	}

	public void register(Pulsing p)
	{
		pulsing.addElement(p);
	}

	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(min+random.nextInt(max-min+1));
			}
			catch(InterruptedException e) {}
			for(int i=0;i<pulsing.size();i++)
			{
				try
				{
					((Pulsing)pulsing.elementAt(i)).pulse();
				}
				catch(Exception e)
				{
					Log.error(e);
				}
			}
		}
	}
}
