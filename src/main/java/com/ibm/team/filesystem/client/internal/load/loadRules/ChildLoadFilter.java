/*
 * Narrows a map of child versionables, keyed by name, using either an include rule (keep only
 * matches) or an exclude rule (drop matches), and writes that rule out as XML. Callers build the
 * rule with addName, addNames and addPattern, then call applyFilter or toRule. A child matches if
 * its name is one of the exact names or matches any pattern. An empty rule leaves the children
 * unchanged and writes no XML.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChildLoadFilter {
        
        /**
         * True keeps only matching children; false removes them. Fixed at construction.
         */
        private boolean include;        
        
        private Set<String> nameFilter;
        private Set<StringMatcher> patternFilter;
        /**
         * Tag name of the element that toRule creates.
         */
        private String type;
        
        public ChildLoadFilter(String type, boolean include) {
            this.type = type;
            this.include = include;
            
            nameFilter = new HashSet<String>();
            patternFilter = new HashSet<StringMatcher>();
        }
        
        public void addName(String name) {
            nameFilter.add(name);
        }
        
        public void addPattern(String name) {
            // The pattern is compiled into a matcher once here, not on every applyFilter call.
            patternFilter.add(new StringMatcher(name, false, false));
        }
        
        public boolean isInclude() {
            return include;
        }
        
        
        public Map<String, IVersionableHandle> applyFilter(Map<String, IVersionableHandle> children){
            
            // With no names or patterns, the caller's own map instance is returned, not a copy.
            Map<String, IVersionableHandle> result = children;
            
            if (include) {
                if (nameFilter.isEmpty() && patternFilter.isEmpty()) {
                    return result;
                }
                
                // Exact names are looked up directly, then patterns scan the remaining children.
                // For example, children {a, b, c} with name c and a pattern matching only b give
                // {c, b}. A name with no child is skipped.
                result = new HashMap<String, IVersionableHandle>();
                
                if (!nameFilter.isEmpty()) {
                    for (String name : nameFilter) {
                        IVersionableHandle child = children.get(name);
                        if (child != null) {
                            result.put(name, child);
                        }
                    }
                }
                
                if (patternFilter.isEmpty()) {
                    return result;
                }
                
                for (Map.Entry<String, IVersionableHandle> childEntry : children.entrySet()) {
                    String childName = childEntry.getKey();
                    // Children already added by exact name skip the pattern checks.
                    if (result.containsKey(childName)) {
                        continue;
                    }
                    
                    for (StringMatcher matcher : patternFilter) {
                        if (matcher.match(childName)) {
                            result.put(childName, childEntry.getValue());
                            break;
                        }
                    }
                }
                
            } else {
                if (nameFilter.isEmpty() && patternFilter.isEmpty()) {
                    return result;
                }
                
                // Copying the map keeps the caller's map unchanged while entries are removed.
                result = new HashMap<String, IVersionableHandle>(children);

                if (!nameFilter.isEmpty()) {
                    for (String name : nameFilter) {
                        result.remove(name);
                    }
                }
                
                if (patternFilter.isEmpty()) {
                    return result;
                }
                
                Iterator<Map.Entry<String, IVersionableHandle>> iChildren = result.entrySet().iterator();
                while (iChildren.hasNext()) {
                    Map.Entry<String, IVersionableHandle> childEntry = iChildren.next();
                    String childName = childEntry.getKey();

                    for (StringMatcher matcher : patternFilter) {
                        if (matcher.match(childName)) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while scanning the map.
                            iChildren.remove();
                            break;
                        }
                    }
                }
            }
            
            return result;
        }

        public void addNames(Collection<String> names) {
            nameFilter.addAll(names);
        }

        public void toRule(Document document, Element parent, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress) {
            // An empty rule writes nothing, so no empty element appears in the output.
            if (nameFilter.isEmpty() && patternFilter.isEmpty()) {
                return;
            }
            Element element = document.createElement(type);            
            // With no parent, the new element becomes the document's root.
            if (parent != null) {
                parent.appendChild(element);
            } else {
                document.appendChild(element);
            }

            // Names and patterns both become "filter" children and differ only by attribute. Their
            // order follows hash-set iteration, so it is not stable.
            for (String name: nameFilter) {
                Element nameElement = document.createElement("filter");
                nameElement.setAttribute("name", name);
                element.appendChild(nameElement);
            }
            
            for (StringMatcher pattern : patternFilter) {
                Element patternElement = document.createElement("filter");
                patternElement.setAttribute("pattern", pattern.getPattern());
                element.appendChild(patternElement);
            }
        }

    }
