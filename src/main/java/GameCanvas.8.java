import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the menu, shop, upgrade and stats screens. All layout is hard-coded for a 240x320
 * area, and every clip reset uses exactly that rectangle.
 */
public final class GameCanvas extends Canvas implements Runnable
{  

    public static boolean exitRequested;
    public static byte screenMode;
    public static int currentScreen;
    public static int nextScreen;
    public static SceneState sceneState;
    public static int frameCount;
    /**
     * Sized to GameConfig.imageNames so the acquire loops in initMainMenu and initShopScreen can
     * fill it index for index.
     */
    public static int[] imageIds = new int[GameConfig.imageNames.length]; 
    public static int gaugeImageId = -1;
    public static int imgMisc3;
    public static int bannerImageId;
    public static int arrowImageId;
    public static int font1ImageId;
    public static int font5ImageId;
    public static int badgeImageId;
    public static int font7ImageId;
    public static int buttonImageId;
    public static int numberImageId;  
    public static int font6ImageId;
    public static int panelImageId;
    public static int statusImageId;
    public static int counterImageId;
    
    public static int[] characterImageIds;
    
    public static ScrollList cursor;
    public static ImageCache imageCache;
    public static Font font;
    public static int lineHeight;
    public static DialogBox dialog;
    public static byte moneyScale;
    public static int dialogState;
  
    public int cursorX;
    public int cursorY; 
    
    public byte amount;  
  
    public short equipSlot = 0; 
    public byte itemCountCache;
    public int[] menuHighlight = {-1};
    public int highlightIndex;
    public int[] iconImageIds;
    public int levelImageId;
    public int[] choiceImageIds;
  
    public static int currentLevel;

    public ActiveView activeView; 
    public byte[] itemIds;  
    public byte itemCount; 
    public byte confirmMode; 
    public byte dialogMode;
    public byte scrollOffset;
    public int blinkTimer;

    public static GameCanvas2 dialogBox;
    public static GameCanvas canvasRef;

    public byte directionLock;
    public int itemMarker;
    public int itemId;
 
      private void paintMenu(Graphics g)
      {
         
           if(dialogMode==0)
           {
        paintFrame(g, true);
        if(dialogMode==0)
        paintItemBox(g,3 ,0,270);
        
        for(int i=0;i<4;i++)
        {
            
            
            // Every row's panel is sized from the width of gameMenu[0], so all four panels match
            // whatever text each row draws.
            RenderUtil.drawPanel(g, imgMisc3, 120-font.stringWidth(GameStrings.gameMenu[0])/2-10,lineHeight*(3+i*2)-5, font.stringWidth(GameStrings.gameMenu[0])+20,lineHeight+10, 0x1F1F29);
            
            if (confirmMode == i)
              g.setColor(0xFFDC5E); 
               else
                   g.setColor(0xBAF6FE);
            // The button image holds two stacked frames, and the clip shows only half its height.
            // The selected row draws it unshifted (top frame), and other rows shift it up by half
            // a height to show the bottom frame.
            g.setClip(120-ImageCache.images[buttonImageId].getWidth()/2,lineHeight*(3+i*2)+lineHeight-5,240,ImageCache.images[buttonImageId].getHeight()/2);
            
            g.drawImage(ImageCache.images[buttonImageId], 120,lineHeight*(3+i*2)+lineHeight-5 -(confirmMode == i? 0 : ImageCache.images[buttonImageId].getHeight()/2), Graphics.HCENTER | Graphics.TOP);
             
             // The clip must be restored before the label is drawn, or the text would be cut to
             // the button strip.
             g.setClip(0,0,240,320);
            // The loop always runs four rows. Rows past the end of unlockFlags show the leave
            // label, and flags beyond index 3 are never shown.
            if(i>GameState.unlockFlags.length-1)
             g.drawString("Rời đi", 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
             else
            g.drawString(GameStrings.eventTexts[GameState.unlockFlags[i]], 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
        }
        
        
    }  
    else if (dialogMode==4) 
        {  
             paintFrame(g, true);
        
      
        paintItemBox(g,3 ,0,270);
        
            }
        
       else
       if(dialogMode>=1)
       {
       	// unlockFlags[confirmMode] requires confirmMode to be less than unlockFlags.length here.
       	drawSlotCard(g,20,5,200,200,GameState.unlockFlags[confirmMode]);
       
      
         paintTitledPanel(g, "Muốn tiếp nhận ?",250);
           // Mode 2 draws the overwrite warning on top of the accept prompt.
           if(dialogMode==2)
          paintTitledPanel(g,  "Sẽ đè lên nhiệm vụ phụ trước mắtXác nhận?",90);
         
       }
      
    }
      
      
        private void paintUpgradeScreen(Graphics g)
        {
            RenderUtil.drawTiledFrame(g, imgMisc3, bannerImageId,240, 320); 
            paintFrame(g, true);
            
        paintItemBox(g, 2,5,120);
         g.drawImage(ImageCache.images[counterImageId], 220, 320-lineHeight*14 -40,Graphics.RIGHT|Graphics.TOP);
        g.drawImage(ImageCache.images[counterImageId], 10, 320-lineHeight*9+5 -40,Graphics.LEFT|Graphics.TOP);
            g.drawImage(ImageCache.images[badgeImageId], 20, 320-lineHeight*9+10 -40,Graphics.LEFT|Graphics.TOP);
      
         
        g.setClip(220-ImageCache.images[counterImageId].getWidth(), 320-lineHeight*14 + 2-40, ImageCache.images[counterImageId].getWidth(), ImageCache.images[font1ImageId].getHeight()/2);
        g.drawImage(ImageCache.images[font1ImageId], 220-ImageCache.images[counterImageId].getWidth(), 320-lineHeight*14 + 2-40,Graphics.LEFT|Graphics.TOP);
      
         // level badge strip: one frame per upgrade level
         g.setClip(220-ImageCache.images[counterImageId].getWidth()+ ImageCache.images[font1ImageId].getWidth()+5, 320-lineHeight*14 + 5-40, ImageCache.images[levelImageId].getWidth(), ImageCache.images[levelImageId].getHeight()/5);
        
        // levelImageId is a strip of 5 frames and the clip shows one. Drawing it up by (level-1)
        // frame heights picks the frame, so level 1 shows the top frame and level 5 the bottom
        // one. upgradeLevels[1] must stay in 1..5.
        g.drawImage(ImageCache.images[levelImageId], 220-ImageCache.images[counterImageId].getWidth()+ ImageCache.images[font1ImageId].getWidth()+5 , 320-lineHeight*14 + 5-40-ImageCache.images[levelImageId].getHeight()/5*(GameState.upgradeLevels[1]-1),Graphics.LEFT|Graphics. TOP);
     
        RenderUtil.drawPanel(g, imgMisc3, 130, 60,105,80,0x1F1F29);
        int count=1;
        // Number of skill books shown as open: 1 below level 3, 2 at levels 3-4, and 3 at level 5.
        if(GameState.upgradeLevels[1]==5) count=3;
        else
        if(GameState.upgradeLevels[1]>=3)
        count=2; 
            g.setColor(0xFBD75C);
        for(int i=0;i<3;i++)
        {
        if(i<=count-1)
          {   
        g.drawImage(ImageCache.images[choiceImageIds[i]], 140 ,72+i*20,Graphics.LEFT|Graphics. TOP); 
        g.drawString(GameStrings.skillBookNames[i],140 +ImageCache.images[choiceImageIds[i]].getWidth()+5,70+i*20,Graphics.LEFT|Graphics. TOP);
          }
        else 
        g.drawString("Chưa mở",140 +ImageCache.images[choiceImageIds[i]].getWidth()+5,70+i*20,Graphics.LEFT|Graphics. TOP);
        }
        // The clip covers only the top two thirds of the gauge image, one third per bar.
        g.setClip(120-(ImageCache.images[gaugeImageId].getWidth()>>1), 320-lineHeight*6-40, ImageCache.images[gaugeImageId].getWidth(), ImageCache.images[gaugeImageId].getHeight()/3*2);
        for(int i=0;i<2;i++)
        {
            int s=0;
            if(i==0)
            {                 g.setColor(0xF30100);   
            
            // delayMax is drawn against a full scale of 500. With a 100 px gauge and delayMax 250,
            // the bar is 50 px wide. Values above 500 overflow the gauge and are only trimmed by
            // the clip.
            s=ImageCache.images[gaugeImageId].getWidth()*GameState.delayMax[1]/500;
            }
            else
            {
                 g.setColor(0xCD01F8);  
                 // delayMin uses a full scale of 100. With a 100 px gauge, delayMin 40 gives 40
                 // px.
                 s=ImageCache.images[gaugeImageId].getWidth()*GameState.delayMin[1]/100;
            }
         // 280-lineHeight*6 equals the clip top of 320-lineHeight*6-40, so bar i sits in the i-th
         // third of the gauge.
         g.fillRect(120-(ImageCache.images[gaugeImageId].getWidth()>>1), 280-lineHeight*6+i*ImageCache.images[gaugeImageId].getHeight()/3, s, ImageCache.images[gaugeImageId].getHeight()/3);
        }
         g.drawImage(ImageCache.images[gaugeImageId], 120, 320-lineHeight*6-40, Graphics.TOP | Graphics.HCENTER);
          int fh=ImageCache.images[gaugeImageId].getHeight()/3;
            // Characters handed to drawDigitString in the order of the number strip's frames.
            char[] cs={'0','1','2','3','4','5','6','7','8','9'};
            for(int i=0;i<2;i++)
            {
            g.setClip(50, 295-lineHeight*3-72 +i*fh, 48, ImageCache.images[font5ImageId].getHeight()/3);
            // font5 holds three label rows of height/3 each. Drawing it up by i rows lines row i
            // up with the clip opened at 295-lineHeight*3-72+i*fh.
            g.drawImage(ImageCache.images[font5ImageId], 50, 320-lineHeight*3-72 +i*fh-25-ImageCache.images[font5ImageId].getHeight()/3*i, Graphics.LEFT|Graphics.TOP);
            int temp;
            if(i==0)
            temp=GameState.delayMax[1];
            else temp = GameState.delayMin[1];
             RenderUtil.drawDigitString(g, ImageCache.images[numberImageId], 130, 298-lineHeight*3-72+i*fh, 0, 1, cs , String.valueOf( temp)); 
            }
             
            
                drawCounter(g, -70,167);
        }
 
 
 private void paintQuantityDialog(Graphics g)
    {
          g.setClip(0,0,240,320);  
 drawCounter(g, -100,0);
       
            drawItemInfo(g);
        if(dialogMode==3)
        { 
            g.setClip(0,0,240,320);     
        RenderUtil.drawPanel(g, imgMisc3,40,160-cursor.rowHeight-5,160, 50, 0x1F1F29);
        
        
             g.setColor(0xFFFFFF);  
              g.drawString("Số lượng", 120-cursor.itemWidth+10, 160-cursor.rowHeight, 0);
          
               RenderUtil.drawShadedLines(g,120-cursor.itemWidth/2+frameCount%6/2+40,160-cursor.rowHeight+7,120-cursor.itemWidth/2+frameCount%6/2+8+40,160-cursor.rowHeight,14,0x562300,0xFFFFFF); 
           
                RenderUtil.drawShadedLines(g,120+cursor.itemWidth/2-frameCount%6/2+40,160-cursor.rowHeight+7,120+cursor.itemWidth/2-frameCount%6/2-8+40,160-cursor.rowHeight,14,0x562300,0xFFFFFF);
        
            g.drawString(""+amount, 160, 160-cursor.rowHeight, Graphics.HCENTER|Graphics.TOP);
       
            
             g.drawString("Tổng tiền", 120-cursor.itemWidth+10, 160, 0);
             
             // Unit price is column 2 of the item's type row divided by 10, truncated. Types 26
             // and up use column 6 instead. A column value of 150 gives 15 per unit, so an amount
             // of 3 shows 45.
             int k=GameConfig.itemStats[GameState.items[itemIds[cursor.selected]].typeIndex][2]/10;
             if(GameState.items[itemIds[cursor.selected]].typeIndex>=26) k=GameConfig.itemStats[GameState.items[itemIds[cursor.selected]].typeIndex][6]/10;
             
             g.drawString(""+amount*k, 160, 160, Graphics.HCENTER|Graphics.TOP);
        updateFuse();
          }

    }
 /**
  * Draws itemCount rows, so itemCount must not exceed tradeOptions.length. Unlike paintMenu, each
  * panel here is sized to its own gameMenu entry.
  */
 private void paintOptionList(Graphics g)
        {
         if(dialogMode==0)
        {for(int i=0;i<itemCount;i++)
        {
            
             RenderUtil.drawPanel(g, imgMisc3, 120-font.stringWidth(GameStrings.gameMenu[i])/2-10,lineHeight*(3+i*2)-5, font.stringWidth(GameStrings.gameMenu[i])+20,lineHeight+10, 0x1F1F29);
            
            if (confirmMode == i)
              g.setColor(0xFFDC5E); 
               else
                   g.setColor(0xBAF6FE);
            g.setClip(120-ImageCache.images[buttonImageId].getWidth()/2,lineHeight*(3+i*2)+lineHeight-5,240,ImageCache.images[buttonImageId].getHeight()/2);
            
            g.drawImage(ImageCache.images[buttonImageId], 120,lineHeight*(3+i*2)+lineHeight-5 -(confirmMode == i? 0 : ImageCache.images[buttonImageId].getHeight()/2), Graphics.HCENTER | Graphics.TOP);
             
             g.setClip(0,0,240,320);
            
            g.drawString(GameStrings.tradeOptions[i], 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
        }
        
        }  paintFrame(g, true);
        if(dialogMode==0)
        paintItemBox(g,4 ,0,270); 
	}
     private void showSaveDialog()
     {
     imgMisc3 = ImageCache.acquire("ui_misc3");
     
     dialog.setSize(200,100);
     dialog.textColor = 0xFFFFFF;
     dialog.setText("Lưu game ở đây lần sau sẽ bắt đầu từ %c0% về %c%n% thành chính, bạn có muốn lưu?");
    
     directionLock=0;
     itemMarker=0;
     }
     
     
    private void initPlayerState()
    {
        
    // currentLevel is 1-based, so level 1 loads levelPaths[0].
    activeView = new ActiveView(GameConfig.levelPaths[currentLevel-1],(byte)GameScreen.battleMode);
    
        imgMisc3 = ImageCache.acquire("ui_misc3"); 
        // Runs after every acquire in this method.
        imageCache.loadPending();
    }
    
    
    private void initMainMenu()
     {
        dialogMode = 0;
        confirmMode = 0;
        // paintScreen draws repairOptions[i+scrollOffset] for i below itemCount, so scrollOffset
        // plus itemCount must stay within repairOptions.length.
        itemCount = (byte)GameStrings.repairOptions.length; 
         arrowImageId = ImageCache.acquire("ui_arrow");
     
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     counterImageId = ImageCache.acquire("ui_title1");
     for(int i=0;i<imageIds.length;i++)
         imageIds[i] = ImageCache.acquire(GameConfig.imageNames[i]);
     
      moveByDirectionStub((byte) 9);
    
         imageCache.loadPending();
     }
 
       
    private void initUpgradeScreen()
     {
        dialogMode = 0;
        confirmMode = 0;
         arrowImageId = ImageCache.acquire("ui_arrow");
     statusImageId = ImageCache.acquire("ui_status1");
     imgMisc3 = ImageCache.acquire("ui_misc3"); 
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     counterImageId = ImageCache.acquire("ui_title1");
     font5ImageId = ImageCache.acquire("ui_font5");
      
      dialog.setSize(180,45);
       // itemId must be set before this runs, since its column 6 cost is baked into the dialog
       // text.
       dialog.setText("Cần tiêu hao ngân lượng"+GameConfig.itemStats[itemId][6]+"Xác nhận?");
      
      // Clears every entry to -1, the same value gaugeImageId starts with.
      for(int i=0;i<characterImageIds.length;i++)
          characterImageIds[i]=-1;
          
          
      for(int i=0;i<GameScreen.iconTable.length;i++)
         GameScreen.iconTable[i] = ImageCache.acquire(GameConfig.iconNames[i]);
      
         imageCache.loadPending();
     }
     
     private void initShopScreen()
     {
        dialogMode = 0;
        confirmMode = 0;
         arrowImageId = ImageCache.acquire("ui_arrow");
      itemCount = (byte)GameStrings.repairOptions.length;
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     counterImageId = ImageCache.acquire("ui_title1");
     for(int i=0;i<imageIds.length;i++)
          imageIds[i] = ImageCache.acquire(GameConfig.imageNames[i]);
      
      moveByDirectionStub((byte) 24); 
   
      dialog.setText("Ngươi muốn bán gì?");
      
        
         imageCache.loadPending();
    }
     
     
     
    private void paintStatsScreen(Graphics g)
    {
         g.setClip(0,0,240,320);   
       
         RenderUtil.drawPanel(g, imgMisc3,10,0,220, 250, 0x1F1F29); 
              
        drawCounter(g, -10,-40);
        drawItemSlot(g, itemId,10,40, (byte)1);
        
         paintFrame(g, true);
         // itemId is cast to byte, so values over 127 wrap; for example, 200 becomes -56.
         ActionEntry item=new ActionEntry((byte)itemId,1);
         paintStatBars(g,item,0,0);
             
        paintItemList(g,item,1,-55);
    }
    
   private void paintItemList(Graphics g, ActionEntry item,int x,int y) 
    {
        RenderUtil.drawPanel(g,imgMisc3,14+x,200+y,210,100, 0x1F1F29);
        // The row base for effect i is y + 30*(i-scrollOffset), after the +180 shift. Index 0 of
        // effectIds is skipped.
        y+=180;
     for(int i=1;i<item.effectIds.length;i++)
     {
     g.setColor(0xBAF6FE);
         // -2 and -1 are sentinels with their own labels. Any other value indexes iconTable and
         // the label tables.
         if(item.effectIds[i]==-2)
             g.drawString("Chưa mở", 120, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.HCENTER);
         else if(item.effectIds[i]==-1)
             g.drawString("Không", 120, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.HCENTER);
             else {
                 g.drawImage(ImageCache.images[GameScreen.iconTable[item.effectIds[i]]], 87-ImageCache.images[GameScreen.iconTable[item.effectIds[i]]].getWidth()*2,15*((i-scrollOffset)*2)+y-3, 0);
             // Ids 0-1 show a flat value and ids 2-7 a percentage. Both are effectTable[id][1]
             // times the effect level, so 5 at level 3 shows 15. Higher ids show only a scrolling
             // label.
             if(item.effectIds[i]<=1)
  g.drawString(GameStrings.attributeLabels[item.effectIds[i]]+GameConfig.effectTable[item.effectIds[i]][1]*item.effectLevels[item.effectIds[i]], 87, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
   else
    if(item.effectIds[i]>=2&&item.effectIds[i]<=7)
  g.drawString(GameStrings.attributeLabels[item.effectIds[i]]+GameConfig.effectTable[item.effectIds[i]][1]*item.effectLevels[item.effectIds[i]]+"%", 87, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
    else
     {
                         // scrolling text for long labels
                         if(blinkTimer+font.stringWidth(GameStrings.attributeLabels[item.effectIds[i]])<7)blinkTimer=140;         g.setClip(87, 0, 133, 320);
                         // blinkTimer is decremented once per long label per frame, so several
                         // long rows speed each other up. Once a label's right edge passes x 87,
                         // the timer resets to 140 and the text re-enters from the right of the
                         // 87..220 clip.
                         g.drawString(GameStrings.attributeLabels[item.effectIds[i]], --blinkTimer+80, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
         g.setClip(0, 0, 240,320);}
                 }
 
             
         }
     
   
    }
    
    
    
   /**
    * Draws three bars: valueA scaled with a maximum of 255, and valueB and valueC with a maximum
    * of 12. 13435384 is 0xCD01F8, the same purple as the delayMin gauge. colorFlag 0 draws the
    * first bar in black.
    */
   private static void paintStatBars(Graphics g,ActionEntry item, int x,int y)
   {
    
   int textLength=0;
   
    int temp1=0,temp2=0,colorFlag=0;
    for(int i=0;i<3;i++)
    {
        switch(i)
       {
         case 0:   temp1=MathUtil.scale(item.valueA,70,255);
         
         
            textLength=item.valueA;
           colorFlag=0;break;
            case 1 :colorFlag=13435384; temp1=MathUtil.scale(item.valueB,70,12); textLength=item.valueB;break;
            case 2 :colorFlag=0x3349FF; temp1=MathUtil.scale(item.valueC,70,12); textLength=item.valueC;break;
       }
         g.setClip(0,0,240,320);  
    g.setColor(colorFlag); 
    g.fillRect(150+x, lineHeight*3 + 5 + 14 + i*28+y,temp1, 7);
       
       
    g.drawImage(ImageCache.images[statusImageId], 125+x, lineHeight*3 + 5 + i*28+y, Graphics.LEFT|Graphics.TOP); 
   g.setClip(0+120+x, lineHeight*3+ i*28+y, 48, 19);
  // font5 rows are 19 px tall here. Shifting up by i*19 puts row i inside the 19 px clip.
  g.drawImage(ImageCache.images[font5ImageId], 120+x, lineHeight*3+ i*28-i*19 +y, Graphics.LEFT|Graphics.TOP);
   // Each digit frame is one tenth of the number strip's width.
   RenderUtil.drawNumber(g, numberImageId, textLength, 210+x, lineHeight*3 + 5 + i*28+y, ImageCache.images[numberImageId].getWidth()/10, 1, String.valueOf(textLength).length(), 24);
    
    }
   }
   
   
   
   
       
    private void paintScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int dis = 0;
        if (dialogMode != 0) {
            drawItemInfo(g);
        }
        if (dialogMode == 0) {
            // Screens 23 and 24 lift the whole list 30 px to make room for the frame.
            if (currentScreen == 23 || currentScreen == 24) {
                dis = -30;
            }
            RenderUtil.drawPanel(g, imgMisc3, 10, 30 + dis, 220, 220, 0x1F1F29);
            if (currentScreen == 23 || currentScreen == 24) {
                paintFrame(g, true);
            }
            for (int i = 0; i < itemCount; i++) {
                // Selection is compared against the scrolled index, so confirmMode counts from the
                // top of repairOptions, not the visible row.
                if (confirmMode == i + scrollOffset) {
                    g.setClip(0, lineHeight * (5 + i * 2 + 1) + dis, 240, ImageCache.images[buttonImageId].getHeight() / 2);
                    g.drawImage(ImageCache.images[buttonImageId], 120, lineHeight * (5 + i * 2 + 1) + dis, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setClip(0, lineHeight * (5 + i * 2 + 1) + dis, 240, ImageCache.images[buttonImageId].getHeight() / 2);
                    g.drawImage(ImageCache.images[buttonImageId], 120, lineHeight * (5 + i * 2 + 1) - ImageCache.images[buttonImageId].getHeight() / 2 + dis, Graphics.HCENTER | Graphics.TOP);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0xBAF6FE);
                g.drawString(GameStrings.repairOptions[i + scrollOffset], 120, lineHeight * (5 + i * 2) - 3 + dis, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        if (dialogMode == 1) {
           
            return;
        }
        if (dialogMode == 2) {
            if (confirmMode == 0) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Both option boxes use the width of "Dùng", so they match no matter which labels are
            // drawn. confirmMode 0 highlights the upper box.
            g.fillRect(cursorX + cursor.itemWidth, cursorY + cursor.rowHeight + 0, font.stringWidth("Dùng") + 2, lineHeight + 2);
            if (confirmMode == 1) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.fillRect(cursorX + cursor.itemWidth, cursorY + cursor.rowHeight + lineHeight + 2, font.stringWidth("Dùng") + 2, lineHeight + 2);
            g.setColor(0x4BD4F6);
            g.drawString("Mua", cursorX + cursor.itemWidth + 1, cursorY + cursor.rowHeight + 1, 0);
            g.drawString("Hủy", cursorX + cursor.itemWidth + 1, cursorY + cursor.rowHeight + lineHeight + 2 + 1, 0);
            return;
        }

        if (dialogMode == 3) {

            
        g.setClip(0,0,240,320);     
        RenderUtil.drawPanel(g, imgMisc3,40,160-cursor.rowHeight-5,160, 50, 0x1F1F29);
        
        
              g.setColor(0xFFFFFF);  
              g.drawString("Số lượng", 120-cursor.itemWidth+10, 160-cursor.rowHeight+0, 0);
         
           RenderUtil.drawShadedLines(g,120-cursor.itemWidth/2+frameCount%6/2+40,160-cursor.rowHeight+7+0,120-cursor.itemWidth/2+frameCount%6/2+8+40,160-cursor.rowHeight+0,14,0x562300,0xFFFFFF);
           
           
                RenderUtil.drawShadedLines(g,120+cursor.itemWidth/2-frameCount%6/2+40,160-cursor.rowHeight+7+0,120+cursor.itemWidth/2-frameCount%6/2-8+40,160-cursor.rowHeight+0,14,0x562300,0xFFFFFF);
        
            g.drawString(""+amount, 160, 160-cursor.rowHeight+0, Graphics.HCENTER|Graphics.TOP);
             
            
             g.drawString("Tổng tiền", 120-cursor.itemWidth+10, 160, 0);
             
             // Multiplication happens before division, so truncation applies only once, to the
             // total. moneyScale must be non-zero. Here itemStats is indexed by the item id
             // itself, not by typeIndex as in paintQuantityDialog.
             g.drawString(""+amount*GameConfig.itemStats[itemIds[cursor.selected]][2]/moneyScale, 160, 160, Graphics.HCENTER|Graphics.TOP);
        updateFuse();
          
            return;
        }

        if (dialogMode == 4) {
          
        drawItemList(g);
        
             g.setClip(0, 0, 240,320);
           
           dialog.draw(g, 35, 320-lineHeight*3+5, Graphics.TOP | Graphics.LEFT, 0, true);
          
            
             g.setClip(0, 0, 240,320);
        
        g.setColor(0x4BD4F6);
        g.fillRect(120 - cursor.itemWidth, 160, cursor.itemWidth*2, cursor.rowHeight);
 g.setColor(0xFFFFFF);
        
         // Ids 6-12 and 18-20 show their effect text. All others show the item name behind the
         // prefix, whose first character substring(1) drops.
         if(itemIds[cursor.selected]>=6&&itemIds[cursor.selected]<=12||itemIds[cursor.selected]>=18&&itemIds[cursor.selected]<=20) {
          g.drawString(GameStrings.itemEffects[itemIds[cursor.selected]]+"*"+amount, 120, 160, Graphics.HCENTER | Graphics.TOP); 
          return;
         }
          g.drawString("Sau thu được".substring(1)+GameStrings.itemNames[itemIds[cursor.selected]]+"*"+amount, 120, 160, Graphics.HCENTER | Graphics.TOP); 
        }
    }
   /**
    * Key 11 leaves to screen -7, and keys 5 and 10 buy the next level. At level 5 nothing is
    * charged and only the dialog text is refreshed.
    */
   private static void handleUpgradeKey(int key)
{
		switch(key)
		{
		case 11: 
                         nextScreen=-7;
                        
                        break;
		case 5:
		case 10:
                 if(GameState.upgradeLevels[1] != 5)
		if (GameState.coins < GameState.moneyThresholds[GameState.upgradeLevels[1]]/moneyScale)
                {   if(GameConfig.platformFlag==1)
			{
			dialogState = 1;
			dialogBox.showResult(dialogState, canvasRef);
			}
		         else Notifier.show(GameStrings.itemNames[40]+"Không đủ");
                    }
                  else
                  {
                       // The price is read before the level increments. Coins drop and score rises
                       // by the same amount.
                       GameState.coins-=GameState.moneyThresholds[GameState.upgradeLevels[1]]/moneyScale;
                       GameState.score+=GameState.moneyThresholds[GameState.upgradeLevels[1]]/moneyScale;
                       GameState.upgradeLevels[1]++;
                      // Uses the new level: going from 2 to 3 adds 30 to delayMax, and delayMin
                      // always gains 8.
                      GameState.delayMax[1]+=GameState.upgradeLevels[1]*10;
                       GameState.delayMin[1]+=8;
                      if( GameState.upgradeLevels[1]==5)
                      Notifier.show("Đã nâng đến cấp cao nhất");
                      else
                    Notifier.show("Nâng cấpThành công");
                      
                  }
                String p="Cường hóa cần tiêu hao ngân lượng";
                if( GameState.upgradeLevels[1]<5)
                 p+=GameState.moneyThresholds[GameState.upgradeLevels[1]];
                else p="Đã nâng đến cấp cao nhất";
                  
                  dialog.setText(p);
                   break;
                }
}
          private void handleMenuKey(int key)
        {
            switch(key) {
            case 11:
               
                nextScreen = -7;
                break; 
              case 5:
              case 10:
                // 0 opens screen 23 with its own dialog text, and 1 opens screen 24. Any other
                // value leaves nextScreen unchanged.
                if (confirmMode == 0)
                {
                	nextScreen = 23;
                    dialog.setText("Tùy chọn đi");
                } else
                if (confirmMode == 1)
                	nextScreen = 24;
            
                break;

            case 2:
                confirmMode--;
                // confirmMode is a byte. Decrementing from 0 gives -1, which wraps to 1, so only 0
                // and 1 are ever reachable.
                confirmMode= confirmMode<0?(byte)1:confirmMode;
                break;

          
        
            case 8:
                confirmMode++;
                confirmMode=confirmMode>1?(byte)0:confirmMode;
                break;
            }

        }
 
          }
