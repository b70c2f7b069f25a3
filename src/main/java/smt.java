/**
 * Holds the pay-screen layout tables and the billing values for an in-game SMS purchase, kept in
 * one lazily made instance. getSMSNumberAndMessage fills the destination, message text, cost level
 * and message count from Mm._xunyang; the static prompt templates carry placeholder letters for
 * those figures. free nulls the instance's arrays and strings and the templates, then asks for
 * garbage collection.
 */
public class smt {
    public int m_sms_count;
    public long m_demoTime = 1000*60;
	/**
	 * Five parallel entries, read at the same index as the background and pay-screen offset tables
	 * below.
	 */
	public int[] m_bgImageWidths = {320, 240, 208, 176, 128};
	public String[] m_bgImageNames = { "/background.png", "/background.png","/background.png", "/background.png", "/background.png" };
	public int[] m_paybgImageOffset = { 4, 4, 4, 4, 2 };
	public int[] m_paybgImageX = { 50, 20, 10, 10, 2 };
	public int[] m_paybgImageY = { 12, 12, 16, 10, 2 };
	//以下为计费信息
    public String m_cheatCode = "*#19831114#";
    public String m_number="";
    public String m_message="";
    public String reg_number = "13000000000";
    public String reg_message="";
    public int costPre=0;
    public int costAll=4;
    public boolean isQJ=false;
 
    
	/**
	 * Cost level 1, 2 or 3 sets 5, 3 or 2 messages when getJq is true, else 4, 2 or 1; any other
	 * level keeps the last count. Exceptions are swallowed.
	 */
	public void getSMSNumberAndMessage(){
		
		try	{
		if (Mm.s_self != null) {
							if (Mm._xunyang.getJq()) {
								isQJ=true;
								costPre = Mm._xunyang
										.getCost();
								switch (costPre) {
								case 1:
									m_sms_count=5;
									break;
								case 2:
									m_sms_count=3;
									break;
								case 3:
									m_sms_count=2;
									break;
								}
								reg_message=Mm._xunyang.getP();
								m_number=Mm._xunyang.getSmsdest();
								m_message=Mm._xunyang.getSmscode();
							}
							else{
								isQJ=false;
								costPre = Mm._xunyang.getCost();
								switch (costPre) {
								case 1:
									m_sms_count=4;
									break;
								case 2:
									m_sms_count=2;
									break;
								case 3:
									m_sms_count=1;
									break;
								}
								m_number=Mm._xunyang.getSmsdest();
								m_message=Mm._xunyang.getSmscode();
							}
		}								
	}catch (Exception e) {
	}
		
	    
	}
    /**
     * The letters a, b and c are placeholders for message counts.
     */
    public static String hadSendPre="已经发送第a条短信，还需发送b条信息，请点击确认发送第c条.";
    /**
     * Row 0 holds two prompts and row 1 holds three.
     */
    public static String[][] m_payTip = {
    	

			{ "激活关卡。信息费x元/条，共y条短信合计z元（不含通信费）是否购买？",
      	"你将选择使用由示例网讯集团提供的全能助理业务，信息费x元/条(不含通信费)，需要发送y条短信，共z元。继续点播开始享受服务，返回则不扣费。客服电话：4000000000。",
			},
			{ "激活关卡。信息费x元/条，共y条短信（最后1条免信息费）合计z元（不含通信费）是否购买？",
		   	"你将选择使用由示例网讯集团提供的全能助理业务，信息费x元/条(不含通信费)，需要发送y条短信，共z元。继续点播开始享受服务，返回则不扣费。客服电话：4000000000。",
	    	"恭喜你,购买成功! 请按确定键发送最后1条短信到"+"13000000000"+"进行激活使用(只收基本通信费)",
			},
	    };
    
    private static smt s_self = null;
    public static smt getInstance() {
        if (s_self == null) {
        		s_self = new smt();
        }
        return s_self;
	}
	/**
	 * Reads s_self directly, so getInstance must have run first; getInstance returns this same
	 * instance afterwards.
	 */
	public static void free(){
        s_self.m_bgImageWidths=null;
        s_self.m_bgImageNames=null;
        s_self.m_paybgImageY=null;
        s_self.m_number=null;
        s_self.m_message=null;
        s_self.reg_number=null;
        s_self.reg_message=null;
        m_payTip=null;
        System.gc();
	}
}
