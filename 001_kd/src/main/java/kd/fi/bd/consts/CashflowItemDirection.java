package kd.fi.bd.consts;

/**
 *  现金流量项目流向
 *  
 */
public class CashflowItemDirection  {

    /**
     * 现金流入
     */
    public static final String INPUT ="i"; 

    /**
     * 现金流出
     */    
    public static final String OUTPUT ="o";   
    
    /**
     * 现金流入流出
     */
    public static final String INPUTOUTPUT ="b"; 
}
