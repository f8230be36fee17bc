/*
 * Extracts searchable text from one stored attachment on its own thread and writes it back to the
 * same row. The constructor builds a select by id whose columns depend on the table, and then
 * starts the thread. run opens its own SQLConnection and reads the large object whose oid is in
 * column_name. It turns the bytes into text and stores that text in the column named column_name
 * plus _text. status_index becomes 1 on success, and 2 when nothing could be extracted or any step
 * throws. dateStart, set when run begins, lets callers detect a stuck thread through isTimedout.
 */
package com.zenreno.docreader;

import com.zenreno.textsearch.text.search.ParseDocument;
import com.zenreno.textsearch.text.search.core.Indexable;

import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class ReaderThread extends Thread{

    private String table_name;
    private String column_name;
    private String column_txt_name;
    private int attach_id;
    private String attach_name;
    private Date dateStart;

    public int getAttachId() {
        return attach_id;
    }

    /**
     * Pobranie nazwy zalacznika
     * @return nazwa zalacznika
     */

    public String getAttachName() {
        return attach_name;
    }

    /**
     * Pobranie nazwy tabeli
     * @return nazwa tabeli
     */

    public String getTableName() {
        return table_name;
    }


    private SQLConnection sqlconn;
    private Config conf;
    private String sql_query;
    private  byte[] attach;
    private Indexable attach_txt;
    /**
     * @param attach_id - id zalacznika
     * @param table_name  - nazwa tabeli
     * @param column_name - nazwa kolumny z oid
     * @param conf - konfiguracja
     */

    public ReaderThread(int attach_id, String table_name,  String column_name, Config conf){
        this.attach_id=attach_id;
        this.table_name=table_name;
        this.conf=conf;
        this.column_name=column_name;
        // For example, a column named doc gives doc_text as the target.
        this.column_txt_name=column_name + "_text";
        // email_detail also needs attachment and content_type to name the message body.
        // communicator_message keeps the file name in attach_file_name, aliased to name so run
        // reads it the same way.
        if(this.table_name.equals("email_detail"))
            sql_query="select id, name, attachment, content_type, "+this.column_name+" from "+this.table_name+" where id="+Integer.toString(attach_id);
        else
        if(this.table_name.equals("communicator_message"))  sql_query="select id, attach_file_name as name, "+this.column_name+" from "+this.table_name+" where id="+Integer.toString(attach_id);
        else    sql_query="select id, name, "+this.column_name+" from "+this.table_name+" where id="+Integer.toString(attach_id);

        // The thread starts inside the constructor, so every field run uses must be assigned
        // before this line.
        start();

    }
    @Override
    public void run(){
        ResultSet result;
        int oid=-1;
        int attachment_id=-1;
        String contentType="";
        String plain_text="";
        Charset charset= Charset.forName("windows-1250");
        setDateStart(new Date());
        sqlconn = new SQLConnection(conf);
        sqlconn.startConnection();
        try{
            result = sqlconn.SQLExecuteQuery(sql_query);
            // The select is by id, so normally one row comes back; with several, the last one
            // wins. With no row, attach stays null and the not-fetched message below is logged.
            while (result.next()){
                oid=result.getInt(column_name);
                if(table_name.equals("email_detail")){
                    // getInt returns 0 for SQL NULL, so attachment_id stays -1 only when no row
                    // was read or the stored value is -1.
                    attachment_id=result.getInt("attachment");
                    contentType=result.getString("content_type");
                }
                attach_name=result.getString("name");
                attach=sqlconn.getLargeObject(oid);
            }
            if(attach!=null) {
                if(table_name.equals("email_detail")){
                    if(attachment_id>-1){
                        ContentType ct=new ContentType(contentType);
                       // An HTML body is parsed under an .htm name. Any other body is treated as
                       // plain text and decoded with its charset parameter when present, otherwise
                       // windows-1250.
                       if(ct.match("text/html")) attach_name="email_in_html.htm";
                       else{
                           String s =ct.getParameter("charset");
                           if(s!=null) charset=Charset.forName(s);

                           attach_name="email_in_text.txt";
                       }
                    }
                }
                // Only a txt extension is decoded directly; other files go to ParseDocument, which
                // is given the name. If both give nothing, attach_txt stays null and plain_text
                // stays empty, and the next check sets status 2.
                if(getFileExtension(attach_name).equalsIgnoreCase("txt"))    plain_text=  new String(attach,charset);
                else attach_txt = ParseDocument.parseStream(attach, attach_name,null,null,null);
            }else  doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-26) + " - " + "NIe pobrano załącznika :"+attach_name+ " oid="+oid+" z bazy.", 1);
            if (attach_txt==null&plain_text.equals("")) {
                sqlconn.SQLExecute("update " + table_name + " set status_index=2 " +
                        "where id=" + attach_id);
                doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-26) + " - " + "Nie można sparsować załącznika " + attach_name + " oid=" + oid, 1);
            }else {
                String search_text;
                // Apostrophes and NUL characters become spaces, and backslashes do too on the next
                // line. The text is then sent as a bound parameter.
                if(attach_txt==null) search_text=plain_text.replaceAll("['\0]", " ");
                else  search_text = attach_txt.getText().replaceAll("['\0]", " ");
                search_text = search_text.replace("\\", " ");
                sqlconn.SQLExecute("update " + table_name + " set status_index=1, " + column_txt_name + " = ?" +
                        " where id=" + attach_id, search_text);
            }
            if(attach!=null) attach=null;
            sqlconn.stopConnection();
        } catch (SQLException e) {
            // On any failure the row gets status_index 2. Code -14 covers SQL and content-type
            // errors, and -30 covers everything else.
            doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-14) + " - "+e.toString(),1);
            try {
                sqlconn.SQLExecute("update "+table_name+" set status_index=2 " +
                        "where id="+attach_id );
            } catch (SQLException e1) {
                doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-11) + " - podczas oznaczenia załącznika na 2 - "+e.toString(),1);

            }
            if(attach!=null) attach=null;
            sqlconn.stopConnection();

        }catch (ParseException e) {
            doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-14) + " - "+e.toString(),1);
            try {
                sqlconn.SQLExecute("update "+table_name+" set status_index=2 " +
                        "where id="+attach_id );
            } catch (SQLException e1) {
                doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-11) + " - podczas oznaczenia załącznika na 2 - "+e.toString(),1);
            }
            sqlconn.stopConnection();

        }catch (Exception e) {
            doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-30) + " - "+e.toString(),1);
            try {
                sqlconn.SQLExecute("update "+table_name+" set status_index=2 " +
                        "where id="+attach_id );
            } catch (SQLException e1) {
                doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-11) + " - podczas oznaczenia załącznika na 2 - "+e.toString(),1);

            }
            sqlconn.stopConnection();

        }
    }

    /**
     * Returns false until run has set dateStart. Example: hours 2 gives 7,200,000 ms, so a thread
     * started more than two hours ago reports true.
     */
    public boolean isTimedout(int hours){

        if(getDateStart()==null) return false;
        else
        if((new Date().getTime()-getDateStart().getTime())>(hours*60*60*1000)) return true;
        else return false;

    }

    public void setDateStart(Date date) {
        dateStart=date;
    }
    public Date getDateStart() {
        return  dateStart;
    }

    /**
     * Closes the connection if the object is collected while it is still open. stopConnection does
     * nothing when the connection is already null or closed.
     */
    @Override
    protected void  finalize(){
        sqlconn.stopConnection();
    }
    /**
     * Example: report.PDF gives pdf. For .txt the dot is at 0 and for name. it is last, so both
     * give an empty string and neither is decoded as plain text.
     */
    private String getFileExtension(String fileName) {
        String extension = null;
        // Get extension
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0 && lastDot < (fileName.length() - 1)) {
            extension = fileName.substring(lastDot + 1).toLowerCase();
        } else {
            extension = "";
        }
        return extension;
    }
}
