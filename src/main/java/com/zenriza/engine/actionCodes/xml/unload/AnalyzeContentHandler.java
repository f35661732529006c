/*
 * Reads a descriptor document through SAX and builds a tree of Nodes, one per path step; each
 * datastore becomes an XmlContainer and each field an XmlField. startElement creates the object,
 * links it to the innermost open datastore kept on the pile stack, and binds it to every node its
 * fullPath resolves to; endElement pops the stack when a datastore closes. Path steps may list
 * alternatives with | (except for JSON), mark attributes with @, or give a regexp: pattern matched
 * later against real names. Subclasses supply the concrete fields, containers and function
 * helpers.
 */
package com.zenriza.engine.actionCodes.xml.unload;

import com.zenriza.engine.actionCodes.utils.IndyContentHandler;
import com.zenriza.engine.core.actionCodes.convert.ParserProvider;
import com.zenriza.runtime.json.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AnalyzeContentHandler extends IndyContentHandler {
    /**
     * One step of a path; exact names live in children or attributes, and regexp steps live in
     * regexpNode under their key, which starts with @ for attributes.
     */
    public final class Node {
        private final Logger logger = LogManager.getLogger(getClass());

        @Override
        public String toString() {
        	if (currentName == null)
        		return "/";
        	return (parent != null ? parent.toString() : "") + "/" + currentName;
        };

        Map<String, Node> children = new HashMap<>();
        Map<String, Node> attributes = new HashMap<>();
        /**
         * Children bound to a function helper, filled by addField.
         */
        List<Node> childrenFunction = new ArrayList<>(); 
        
        Map<String, Node> regexpNode = new HashMap<>();
        
        /** parent node **/
        public Node parent;

        /** The regexp */
        public String regexp;
        
		/** The internal function helper bound to this node.*/
        public Callable<String> function;

        /** The decoded name of the node.*/
        public String currentName;

        public List<Node> getFunctions(){
        	return childrenFunction;
        }
        
        /** Decodes names wrapped in "_." and "._" from their hexadecimal form. */
        private String decode(String text){        	
        	// On a decoding failure the warning is logged and the raw text is kept.
        	if(text.startsWith("_.") && text.endsWith("._")){ //$NON-NLS-1$ //$NON-NLS-2$
       			try {
       				return JsonUtils.decodeHexString(text.substring(2, text.length()- 2));
       			} catch (UnsupportedEncodingException e) {
       				logger.warn("unsuported decoding", e);
       			}
        	}
        	return text;
        }
        
        public Node getLocalNode(String key, boolean init) {
        	if(key.startsWith("@")){ //$NON-NLS-1$
        		return getLocalNode(true, key.substring(1), init);
        	}
        	return getLocalNode(false, key, init);
        }
        
        
        /**
         * Exact names win. Otherwise, outside init, each regexp step of the same kind is tried
         * against the decoded name, and the first match in map order is returned with currentName
         * set to that name. For example, after init registers regexp:b.* under a, looking up bx
         * returns that node named bx. With init set, a repeated regexp step reuses its node. Any
         * other unknown name gets a new node stored as an exact child, so later lookups return it.
         */
        public Node getLocalNode(boolean attribute, String key, boolean init) {
            Node n = attribute ? attributes.get(key) :
            	children.get(key);
            if (n != null)
                return n;

            String regexpKey = (attribute ? "@" : "") + key; //$NON-NLS-1$ //$NON-NLS-2$
            if(regexpNode.size() > 0){// Check for regexp.
            	if(!init){
	            	for (Map.Entry<String, Node> entry : regexpNode.entrySet()) {
	            		if (entry.getKey().startsWith("@") != attribute) //$NON-NLS-1$
	            			continue;
	            		Node node = entry.getValue();
						String text = decode(key);
						if(node.regexp != null){
							if(text.matches(node.regexp)){
								// The shared node is renamed on every match, so it reports the
								// name seen last.
								node.currentName = text;
								return node;
							}
						}
					}
            	}else{
            		n = regexpNode.get(regexpKey);
            	}
            }
            
            if(n == null){
	            n = new Node();
	            n.currentName = decode(key);
	            n.parent = this;
	            if(init && key.startsWith("regexp:")){ //$NON-NLS-1$
	            	if(regexpNode.get(regexpKey) == null){
	            		n.regexp = key.substring("regexp:".length()); //$NON-NLS-1$
	            		regexpNode.put(regexpKey, n);
	            	}
	            }else{
	            	if (attribute)
	            		attributes.put(key, n);
	            	else
	            		children.put(key, n);
	            }
            }
            
            
            return n;
        }     
        
        
    	/** The text is Done */
    	public Boolean textDone = null;
    	
    	/** The container */
    	public XmlContainer container;
    	
    	/** The field */
    	public XmlField field;
    	
    	public String name;
    	
		/**
		 * Skips the root's null name; node b at position 3 under a at position 1 gives /a[1]/b[3].
		 */
		public String getPath() {
			String localParent = (parent != null && parent.currentName != null) ? parent.getPath() : "";
			return localParent+"/"+currentName+"["+position+"]";
		}
		
		public int getPosition(){
			return position;
		}
		
		public int getAbsolutePosition(){
			return absolutePosition;
		}
		
        int position = 0;
        /**
         * absolutePosition belongs to the enclosing handler, so it counts increments across all
         * nodes, while position counts only this node.
         */
        public void incrPosition(){
        	position++;
        	absolutePosition++;
        }
        
        /**
         * Resets only direct children and attributes; absolutePosition and regexp nodes are left
         * as they are.
         */
        public void clearPosition() {
        	for (Node child : children.values()) {
        		child.position = 0;
			}
        	for (Node child : attributes.values()) {
        		child.position = 0;
			}
        }
    }
    Node root = new Node();

	protected String superRootName;
	String firstElementName;
	private ParserProvider parserProvider;
	private boolean attributeAsElement;
	private boolean isJson;
	
	/**
	 * Every node the path resolves to gets the container, so a path with alternatives binds
	 * several nodes.
	 */
	void addContainer(XmlContainer container) {
		for (Node child : initNode(container.path)) {
			child.container = container;
		}
		allContainers.add(container);
	}
	
	/**
	 * Nodes with a function helper are also listed in their parent's childrenFunction;
	 * getLocalNode always sets that parent.
	 */
	void addField(String path, XmlField field, String functionName) {
		for (Node child : initNode(path)) {
			child.field = field;
			if (functionName != null){
				child.function = getInternalFunctionHelper(functionName, child);
				child.parent.childrenFunction.add(child);
			}
		}
	}

    public Node getRoot() {
        return root;
    }
    
	private List<Node> initNode(String[] fullpath, int currentpath, Node currentNode) {
		String path = fullpath[currentpath];

		List<Node> list = new ArrayList<>(); 
		if(!isJson){
			// Each | alternative branches the walk, so r/a|b/c yields the two leaves r/a/c and
			// r/b/c.
			for (String _path : path.split("\\|")) {// handle XPath //$NON-NLS-1$
				initNode(fullpath, currentpath, currentNode, _path, list);
			}
		}else{
			initNode(fullpath, currentpath, currentNode, path, list);
		}
		
		return list;
	}

	private void initNode(String[] fullpath, int currentpath, Node currentNode, String path, List<Node> list) {
		Node n = currentNode.getLocalNode(path, true);
		// Only nodes for the last step are returned; intermediate ones are created on the way.
		if(currentpath == fullpath.length - 1){
			list.add(n);
		}else{
			currentpath = currentpath + 1;
			list.addAll(initNode(fullpath, currentpath,n));
		}
	}
	
	public List<Node> initNode(String _path) {
		if(_path.startsWith("//")){ //$NON-NLS-1$
			_path = _path.substring(2);
		}
		String[] path = _path.split("/"); //$NON-NLS-1$
		return initNode(path, 0, root);
	}
	
	
	
	protected AnalyzeContentHandler(String superPath, ParserProvider parserProvider, boolean attributeAsElement, boolean isJson) {
		super();
		this.superRootName = superPath;
		this.parserProvider = parserProvider;
		this.attributeAsElement = attributeAsElement;
		this.isJson = isJson;
	}
	
	
	public abstract XmlField createNewField();
	public abstract XmlContainer createNewContainer();
	public abstract Callable<String> getInternalFunctionHelper(String functionName, Node parent);

	private int absolutePosition = 0;

	
	@Override
	public void startElement(String nameSpaceURI, String name, String qName, Attributes attibuts)
			throws SAXException {
		// Only the local name is compared, while attributes are matched by qualified name.
		if(name.equals("field")){ //$NON-NLS-1$
			XmlField field =  createNewField();
			String functionName = null;
			// The field joins the innermost open datastore, which appends it to that container's
			// fields and records its index.
			if (!pile.isEmpty())
				field.setDatastore(pile.get(pile.size()-1));

			for (int i = 0; i < attibuts.getLength(); i++) {
				if (attibuts.getQName(i).equals("id")) //$NON-NLS-1$
					field.id = attibuts.getValue(i);
				else if (attibuts.getQName(i).equals("name")) //$NON-NLS-1$
					field.name = attibuts.getValue(i);
				else if (attibuts.getQName(i).equals("fullPath")) { //$NON-NLS-1$
					field.path = superRootName+attibuts.getValue(i);
					// With attributeAsElement every @ is removed, so attribute steps resolve as
					// element children.
					if (attributeAsElement)
						field.path = field.getPath().replace("@", ""); //$NON-NLS-1$  //$NON-NLS-2$
				}else if (attibuts.getQName(i).equals("type")) { //$NON-NLS-1$
					field.parser = parserProvider.getParser(attibuts.getValue(i));
				}else if (attibuts.getQName(i).equals("property")) { //$NON-NLS-1$
					functionName = attibuts.getValue(i);
				}
			}
			addField(field.getPath(), field, functionName);
		}
		if(name.equals("datastore")){ //$NON-NLS-1$
			XmlContainer datastore = null;
			
			datastore = createNewContainer();
			// Pushed before its attributes are read, so nested fields and datastores see it as
			// their parent until endElement pops it.
			if(!pile.isEmpty())
				datastore.parent = pile.get(pile.size()-1);
			pile.add(datastore);

			if(datastore != null){
				for (int i = 0; i < attibuts.getLength(); i++){
					if(attibuts.getQName(i).equals("id"))//$NON-NLS-1$
						datastore.id = attibuts.getValue(i);
					else if (attibuts.getQName(i).equals("name")) //$NON-NLS-1$
						datastore.name = attibuts.getValue(i);
					else if (attibuts.getQName(i).equals("fullPath")) { //$NON-NLS-1$
						String tt = attibuts.getValue(i);
						// Taken from the first datastore only: the text before the first /, or the
						// whole path if it has none, so orders/order gives orders.
						if(firstElementName == null){
							int localIndex = tt.indexOf("/");//$NON-NLS-1$
							localIndex = localIndex == -1 ? tt.length() : localIndex;
							firstElementName = tt.substring(0, localIndex);
						}
						datastore.path = superRootName+tt;
					}
				}
			}
			addContainer(datastore);
		}
	}

	@Override
	public void endElement(String paramString1, String paramString2,
			String paramString3) throws SAXException {
		// Popping mirrors the push in startElement, keeping pile equal to the open datastore
		// nesting.
		if(paramString2.equals("datastore") && !pile.isEmpty()){ //$NON-NLS-1$
			pile.remove(pile.size()-1);
		}
	}

	@Override
	public void characters(char[] ch, int start, int end)
			throws SAXException {
	}

	List<XmlContainer> pile = new ArrayList<>();
	
	public String getFirstElementName(){
		return firstElementName;
	}
	
	List<XmlContainer> allContainers = new ArrayList<>();
	public List<XmlContainer> allContainers(){
		return allContainers;
	}
	
}
