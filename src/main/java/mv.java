/*
 * A canvas whose thread waits out a demo period and then hands control on. The constructor uses a
 * record store to choose the first sleep: on first launch it stores one record and uses the
 * configured demo time, and on later launches it uses TICK_TIMER_NO_DEMO. After that sleep, run
 * enters the game canvas while ssa's count is above smt's required count; otherwise it switches to
 * the pay canvas and from then on repaints every TICK_TIMER ms until s_isRun goes false. Painting,
 * keys and touches are passed to ssa.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class mv extends Canvas  implements Runnable
{
    public static mv s_self;
    /**
     * The run loop checks this flag after each sleep and stops when it is false.
     */
    public static boolean s_isRun = true;
    public final static int TICK_TIMER = 32;
    public final static int TICK_TIMER_NO_DEMO = 10;
    /**
     * Sleep length in ms; when it equals TICK_TIMER, the loop is in its repaint phase.
     */
    public long m_timer;

    public void start()
    {
        (new Thread(this)).start();
    }
    public mv()
    {
        setFullScreenMode(true);
        s_self = this;
       
        try
        {
            // The store is created if it is missing; any record in it marks the demo as already
            // used.
            RecordStore objrs = RecordStore.openRecordStore("rs_sms_left_time", true);
            int num = objrs.getNumRecords();
            if(num > 0)
            {
                m_timer = TICK_TIMER_NO_DEMO;
            }
            else
            {
                m_timer = smt.getInstance().m_demoTime;

                // 记录已演示过，之后不再免费演示
                objrs.addRecord(new byte[1], 0, 1);
            }
            objrs.closeRecordStore();
            objrs = null;
        }
        catch(RecordStoreFullException e) 
        {
            // After any store error m_timer stays 0, so the first sleep is immediate and the count
            // check runs right away.
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e) 
        {
            e.printStackTrace();
        }
        catch(RecordStoreException e) 
        {
            e.printStackTrace();
        } 
    }

 
    public void paint(Graphics g)
    {
        if(isShown()) 
        {
            ssa.getInstance().update(g, this.getWidth(), this.getHeight());
        }
    }

    public void run()
    {  
       
        while (s_isRun)
        {
            try
            {
                Thread.sleep(m_timer);                
            } 
            catch (java.lang.InterruptedException ex) 
            {ex.printStackTrace();}
            
            // Once in this phase the count is no longer checked and the loop only repaints.
            if(TICK_TIMER == m_timer)
            {
                repaint();
                continue;
            }
            if(ssa.getInstance().m_smsCount > smt.getInstance().m_sms_count)
            {
                // m_timer is not changed here, so this call repeats after every sleep while the
                // count stays above the requirement.
                Mm.s_self.enterToGameCanvas(false);
                continue;
            }        
            m_timer = TICK_TIMER;
            
            Mm.s_self.enterToPayCanvas();
        }
    }


    /**
     * 作弊码输入进度
     */
    public int m_cheatKeyCodeIndex = 0;
    public void keyPressed(int keyCode)
    {
        if(isShown())
        {
            // Each matching key moves one step along the cheat code, and a wrong key starts over
            // at 0 without being re-checked as a first character; completing the code adds one to
            // ssa's count. An empty code would throw in charAt.
            char index = decodeKeyPressed(keyCode);
            if(index == smt.getInstance().m_cheatCode.charAt(m_cheatKeyCodeIndex))
            {
                m_cheatKeyCodeIndex++;
                if(smt.getInstance().m_cheatCode.length() == m_cheatKeyCodeIndex)
                {
                    m_cheatKeyCodeIndex = 0;
                    ssa.getInstance().addSMSCount();
                }
            }
            else
                m_cheatKeyCodeIndex = 0;
        }
        // Every key is forwarded, whether the canvas is shown or not.
        ssa.getInstance().keyController(keyCode);
    }

    public void pointerPressed(int x, int y)
    {
        ssa.getInstance().touchController(x, y);
    }

    public char decodeKeyPressed(int keyCode)
    {
        // All branches end up returning the key code cast to a char, so digits, '#' and '*' map to
        // themselves and negative codes wrap to high char values.
        if('0' <= keyCode && keyCode <= '9')
            return (char)('0' + keyCode - '0');
        if('#' == keyCode)
            return '#';
        if('*' == keyCode)
            return '*';

        return (char)keyCode;
    }

}
