package com.zenriza.engine.actionCodes.wsdl;

import com.zenriza.engine.actionCodes.utils.BidiMap;

import java.io.File;
import java.util.Map;

public class Wsdl  {

    //Wsdl info
    public String targetNamespace;
    public boolean prefixElement = false;
    public boolean prefixAttribute = false;

    //Wsdl namespaces.
    public BidiMap<String, String> namespaces = new BidiMap<>();
    public BidiMap<String, String> globalNamespaces ;
   
    /**
     * -1 accepts any number of faults. Otherwise the first fault past this number throws.
     */
    public int errorAcceptanceNumber = -1;
    
    //Used to write sent and received SOAP XML message.
    public File sentMessagesFolder = null;
    public File receivedMessagesFolder = null;
    
    /**
     * SoapOperation.invoke increments these and compares them with the acceptance numbers.
     */
    public int errorNumber = 0;
    public int technicalErrorNumber = 0;
    
    //Liste des paramètres additionnels
    public Map<String, String> headerParameters;
    
    public Wsdl() {
        
    }
}
