package com.zenreno.docreader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.postgresql.core.BaseConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class SQLConnection{
    private Connection conn;
    private boolean[] notify;
    private String[] notify_name;
    private int notify_count;
    private Config conf;
    private boolean notification;
    private int current_session;

    /* Metoda umozliwiajaca obsluga Blob na bazie danych
     * @param oid Id do obsluga dużego obiektu
     */
    public byte[] getLargeObject(int oid){
        byte[] blob = null;
        try {
          // PostgreSQL large objects must be read inside a transaction. Autocommit is turned off
          // for the read and turned back on afterwards, also after a rollback.
          conn.setAutoCommit(false);
          LargeObjectManager lobj = ((BaseConnection) conn).getLargeObjectAPI();
          LargeObject obj = lobj.open(oid, LargeObjectManager.READ);
          // The whole object is read into one array. On failure null is returned.
          blob=obj.read(obj.size());
          obj.close();
          conn.commit();
          conn.setAutoCommit(true);
      } catch (SQLException e) {
          doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-6) + " - " + e.toString(), 1);
          try {
              conn.rollback();
              conn.setAutoCommit(true);
          } catch (SQLException e1) {
              doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-6) + " - " + e1.toString(), 1);
          }
      }
        return blob;
    }


    /**
     * @param conf konfiguracja polaczenia z baza danych
     * @param notify  nazwy kanalow notify
     */

    public SQLConnection(Config conf,String [] notify){
        setParametr(conf,notify);
    }
    public SQLConnection(Config conf){
        setParametr(conf,null);
    }
    private void setParametr(Config conf,String [] notify){
        this.conf=conf;
        // notify_count is -1 when there are no channels, so the loops here and in the other
        // methods do nothing.
        notify_count=(notify==null)?-1:notify.length;
        if(notify_count>-1){
            notify_name= new String[notify_count];
            this.notify=new boolean[notify_count];
        }
        for(int i=0;i<notify_count;i++){
            notify_name[i]=notify[i];
            // Every channel starts flagged, so the first isNotify call for it returns true.
            this.notify[i]=true;
        }
    }
    public void setNotify(String name, boolean notify){
        // This only raises flags; passing false changes nothing.
        if(notify)
        for(int i=0;i<notify_count;i++){
            if(notify_name[i].equals(name)) this.notify[i]=true;

        }
    }
    /**
     * This reads and clears the flag: true once per arrival, then false until getNotifyFromBase
     * sees the channel again. Unknown names give false.
     */
    public boolean isNotify(String name){
        for(int i=0;i<notify_count;i++){
            if(notify_name[i].equals(name))  if(notify [i]){
                notify [i]=false;
                return !notify [i];
            }else
                return notify [i];
        }
        return false;
    }



    private Connection getConnection() {
        Connection connection = null;
        try {
            Class.forName("org.postgresql.Driver");
            connection = DriverManager.getConnection(conf.getUrl(), conf.getLogin(), conf.getPassword());
            //Ustawienie polskich znakow
            connection.prepareStatement("set client_encoding='UTF8'").execute();
            // The session is registered under programName and version before any work starts.
            PreparedStatement cs=connection.prepareStatement("SELECT session_add(?, ?, (SELECT id FROM worker WHERE administrator = -2 LIMIT 1))");
            cs.setString(1, Version.programName);
            cs.setString(2,  Version.version);
            cs.execute();


            if (notify_name != null)
                for (int i = 0; i < notify_count; i++) {
                    // Channel names go into the LISTEN statement exactly as given.
                    connection.prepareCall("Listen " + notify_name[i] + ";").execute();
                }
        } catch (Exception e) {
            doc_reader.saveLogToFile("Funkcja getConnection nie mogła nawiązać połączenia z baza danych: " + e, 1);
            try {
                if (connection != null) connection.close();
            } catch (SQLException e1) {
            }
            return null;
        }
        return connection;
    }
    private void getNotifyFromBase(Connection conn) {
        try {
            // The driver collects notifications only while it talks to the server, so this runs
            // after statements.
            PGNotification[] notifi=((PGConnection)conn).getNotifications();
            if(notifi!=null)
                for(int j=0;j<notify_count;j++){
                    for(int i=0;i<notifi.length;i++){
                        if(notifi[i].getName().equals(notify_name[j])) notify[j]=true;
                    }
                }

        } catch (Exception e) {
            doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-17) + " - "+e.toString(),1);
        }
    }

    /**
     * Uruchomienie polaczenia z bazą danych
     * @return true - jeżeli polączenie powiodło się
     */

    public boolean startConnection(){
        try {
            if(conn==null){
                conn = getConnection();
                if(conn==null) return false;
                setCurrent_session();
                getNotifyFromBase(conn);
            }else if (conn.isClosed()){
                conn = getConnection();
                if(conn==null) return false;
                setCurrent_session();
                getNotifyFromBase(conn);
            }
            if(conn==null) return false;
        } catch (SQLException e) {

            doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-8) + " - "+e.toString(),1);
            return false;
        }
        return true;
    }

    /**
     * Uruchomienie zapytania do bazy danych i brak zwrotu wartości
     * @param sql zapytanie do bazy
     * @return true - jeżeli uruchmienie sie powiodło
     * @throws SQLException Wyjatek w przypadku niepowodzenia zapytania
     */

    public boolean SQLExecute(String sql) throws SQLException {

        // This always returns true; failure shows only as an SQLException. Notifications are
        // polled only when the statement returns no result set.
        if(!conn.prepareStatement(sql).execute()) {
            getNotifyFromBase(conn);
            return true;
        }else return true;
    }

    /**
     * Uruchomienie zapytania z parametrami do bazy danych i brak zwrotu wartości
     * @param sql zapytanie do bazy z parametrami oznaczonymi znakiem ?
     * @param params wartosci parametrow
     * @return true - jeżeli uruchmienie sie powiodło
     * @throws SQLException Wyjatek w przypadku niepowodzenia zapytania
     */

    public boolean SQLExecute(String sql, String... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setString(i + 1, params[i]);
        }
        if(!ps.execute()) {
            getNotifyFromBase(conn);
            return true;
        }else return true;
    }

    /**
     * Uruchomienie zapytania do bazy danych ze zwrotem
     * @param sql zapytanie do bazy
     * @return Wynikowe zapytanie do bazy
     * @throws SQLException Wyjatek w przypadku niepowodzenia zapytania
     */
    public ResultSet SQLExecuteQuery(String sql)throws SQLException{
        ResultSet result=conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
        getNotifyFromBase(conn);
        return result;
    }
    public void setNotification(boolean notification) {
        this.notification=notification;
    }
    public boolean isNotification() {
        return notification;
    }

    /**
     * A trivial query runs here only to poll for pending notifications.
     */
    public void checkNotify() throws Exception {
        SQLExecuteQuery("SELECT now()").getStatement().close();
    }
    /**
     * Zamkniecie polaczenia z baza danych
     */
    public void stopConnection(){
        try {
            if (conn!=null) if(!conn.isClosed()){
                // The current_session row is removed before closing. If that fails, conn is
                // still closed.
                SQLExecute("delete from current_session where id ="+getCurrent_session());
                conn.close();
                conn=null;
            }
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException e1) {
            }
            conn=null;
                doc_reader.saveLogToFile(doc_reader.Tab_code.getErr(-25) + " - "+e.toString(),1);
        }
    }

    public void setCurrent_session() throws SQLException {
        ResultSet result;
        int current_session=0;
        // The session id comes from the sequence; it stays 0 if no row comes back.
        result =SQLExecuteQuery("select nextval('current_session_id_key') as id");
        result.beforeFirst();
        while (result.next()) {
            current_session=result.getInt("id");
        }
        result.getStatement().close();
        SQLExecute("insert into current_session values("+current_session+"," +
                "pg_backend_pid()," +
                "(select id from worker where administrator=-2 limit 1)," +
                "(select cast(inet_client_addr() as varchar(30)))," +
                "'"+Version.programName+"'," +
                "'"+Version.version+"'," +
                "now())");
        this.current_session=current_session;
    }
    public int getCurrent_session() {
        return current_session;
    }
}
