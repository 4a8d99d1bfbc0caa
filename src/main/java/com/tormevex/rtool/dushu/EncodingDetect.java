/*
 * Finds a file's text encoding with BytesEncodingDetect and prints the file line by line in that
 * encoding. main runs both steps on one fixed path. readFile falls back to UTF8 when no charset is
 * given, removes a leading byte-order mark from the first line, and prints the stack trace of any
 * I/O failure instead of throwing.
 */
package com.tormevex.rtool.dushu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class EncodingDetect {
    public static void main(String[] args) {
        String encode = EncodingDetect.getJavaEncode("E:/PWCP_ANM_ARQC_S99_EAIR_ANM_L88_P9_20100126150002424.xml");
        //简单打印出文件的编码
        System.out.println(encode);

        //按编码方式读取文件
        EncodingDetect.readFile(
                "E:/PWCP_ANM_ARQC_S99_EAIR_ANM_L88_P9_20100126150002424.xml",
                encode);
    }
    /**
     * 获取文件编码
     */
    public static String getJavaEncode(String fileName){
        BytesEncodingDetect detector = new BytesEncodingDetect();
        //编码
        return BytesEncodingDetect.javaname[detector.detectEncoding(new File(fileName))];
    }
    /*
   * 按照编码方式读取文件
   **/
    public static void readFile(String fileName,String charset) {


        try {
            // Null or empty means UTF8.
            if(charset == null || "".equals(charset)){
                charset = "UTF8";
            }
            InputStreamReader read = new InputStreamReader (new
                    FileInputStream(fileName),charset);
            BufferedReader bufferedReader = new BufferedReader(read);

            String lineTxt = null;
            // mark is both the first-line test and the count of characters cut, so exactly one is
            // removed.
            int mark = 1;
            boolean firstFlag = true;
            // Every line up to the end of the file is printed, blank ones included.
            while((lineTxt = bufferedReader.readLine()) != null){
                // Only the first line can start with a byte-order mark; one character is cut from
                // it when it does.
                if(firstFlag && mark == 1){
                    if(lineTxt.startsWith("\uFEFF")){
                        lineTxt = lineTxt.substring(mark);//去掉bom头
                    }
                    firstFlag = false;
                }
                System.out.println(lineTxt);
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
