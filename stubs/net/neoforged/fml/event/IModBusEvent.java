// Stand-in for FML's IModBusEvent (net.neoforged.fml.event): marks events fired on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
