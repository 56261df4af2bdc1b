/*
 * Member-less abstract Runnable that each task class here extends.
 */
package app.tasks;

public abstract class BackgroundTask implements Runnable{
}
