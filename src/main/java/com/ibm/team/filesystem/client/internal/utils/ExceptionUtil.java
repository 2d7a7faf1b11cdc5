/*
 * Flattens the IStatus trees carried by CoreException and FileSystemStatusException into their
 * leaf throwables, and searches such throwables by exception class. The Throwable and IStatus
 * overloads of flattenThrowable call each other recursively, and contains builds on
 * flattenThrowable.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemStatusException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class ExceptionUtil {
    public static List<Throwable> flattenThrowable(Throwable t) {
        IStatus s;

        // Only these two types carry an IStatus; any other throwable comes back as a one-element
        // list.
        if(t instanceof CoreException)
            s = ((CoreException)t).getStatus();
        else if(t instanceof FileSystemStatusException)
            s = ((FileSystemStatusException)t).getStatus();
        else
            return Collections.singletonList(t);

        // A null status yields the throwable itself, whichever way the cause test goes.
        if(s == null)
            if(t.getCause() == null)
                return Collections.singletonList(t);
            else
                return Collections.singletonList(t);
        return flattenThrowable(s);
    }

    public static List<Throwable> flattenThrowable(IStatus s) {

        // Children are flattened depth-first in order. For example, a multi-status with two
        // children that each hold an exception yields a two-element list.
        if(s.isMultiStatus()){
            ArrayList<Throwable> toReturn = new ArrayList<Throwable>(s.getChildren().length);
            for(IStatus child : s.getChildren()){
                toReturn.addAll(flattenThrowable(child));
            }
            return toReturn;
        }

        // A leaf status without an exception contributes nothing, so a tree without exceptions
        // gives an empty list.
        if(s.getException() == null)
            return Collections.emptyList();
        
        return flattenThrowable(s.getException());
    }

    public static List<IStatus> findDescendents(IStatus s) {
        // Returns only the leaf statuses, in order; a status that is not a multi-status yields a
        // list holding just itself.
        if(s.isMultiStatus()){
            List<IStatus> toReturn = new ArrayList<IStatus>(s.getChildren().length);
            for(IStatus child : s.getChildren()){
                toReturn.addAll(findDescendents(child));
            }
            return toReturn;
        }
        return Collections.singletonList(s);
    }

    public static boolean contains(CoreException e, Class<? extends Exception> exceptionClass) {
        return contains(flattenThrowable(e), exceptionClass);
    }

    public static boolean contains(List<Throwable> list, Class<? extends Exception> exceptionClass) {
        for(Throwable t : list){
            if(contains(t, exceptionClass)){ return true; }
        }
        return false;
    }

    public static boolean contains(Throwable t, Class<? extends Exception> exceptionClass) {
        // Subclasses also match, and the cause chain is walked. For example, an IOException that
        // is the cause of a RuntimeException matches IOException.class.
        if(exceptionClass.isAssignableFrom(t.getClass())){
            return true;
        }

        if(t.getCause() != null){
            return contains(t.getCause(), exceptionClass);
        }

        return false;
    }
}
