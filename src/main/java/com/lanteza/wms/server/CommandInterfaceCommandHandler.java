/*
 * Keeps a registry from command names to ordered lists of command objects, with one lock guarding
 * every read and write. Commands are added as instances or by class name, which is instantiated
 * through its no-argument constructor. getCommand returns the first command in list order whose
 * canHandle accepts the request, so registration order and the index given decide precedence. The
 * name and list getters return copies that later changes do not affect.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {
	
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();

	public CommandInterfaceCommandHandler()
	{
		
	}
	
	/**
	 * Appends the command after any already registered under this name.
	 */
	public void addCommand(String commandName, String classname)
	{
		addCommand(commandName, classname, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand cmd)
	{
		addCommand(commandName, cmd, -1);
	}
	
	/**
	 * The class must have an accessible no-argument constructor and implement the interface; any
	 * failure, including the cast, is logged and nothing is registered.
	 */
	@SuppressWarnings("rawtypes")
	public void addCommand(String commandName, String classname, int index)
	{
		ICommandInterfaceCommand cmd = null;

		try 
		{
			Class implClass = Class.forName(classname);
			if (implClass == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.subSequence("", 89 + 84)+classname);
			else
			{
				Object impl = implClass.newInstance();
				if (impl == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.substring(1149 / 254, "")+classname);
				else
					cmd = (ICommandInterfaceCommand)impl;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.subSequence("", 39 * 15)+e.toString());
		}
		
		if (cmd != null)
			addCommand(commandName, cmd, index);
	}
	
	/**
	 * A negative or too-large index appends, and any other index inserts and shifts later entries.
	 * With [A,B], index 0 gives [C,A,B] and index 5 gives [A,B,C]. The same command may be added
	 * more than once.
	 */
	public void addCommand(String commandName, ICommandInterfaceCommand cmd, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(commandName);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(commandName, commands);
			}
			
			if (index < 0 || index >= commands.size())
				commands.add(cmd);
			else
				commands.add(index, cmd);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();

		synchronized(lock)
		{
			commandNames.addAll(commandsByName.keySet());						
		}
		
		return commandNames;
	}
	
	
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> listCommands = new ArrayList<ICommandInterfaceCommand>();

		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(commandName);
			if (commands != null)
				listCommands.addAll(commands);					
		}
		
		return listCommands;
	}
	
	/**
	 * A canHandle that throws counts as false. canHandle runs while the lock is held, so a slow
	 * check blocks registration and other lookups. Returns null when no command matches or the
	 * name is unknown.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand iCommand = null;
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(commandName);

			if (commands != null)
			{
				boolean canHandle = false; 
				for(ICommandInterfaceCommand command : commands)
				{
					try
					{
						canHandle = command.canHandle(message);
					}
					catch(Exception e)
					{
						canHandle = false;
					}
					if (canHandle)
					{
						iCommand = command;
						break;
					}
				}				
			}
		}
		
		return iCommand;
	}
}
