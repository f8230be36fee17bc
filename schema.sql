-- Schemat bazy danych docreadera: wszystko, co program czyta i zapisuje.

CREATE TABLE worker (
    id serial PRIMARY KEY,
    administrator integer
);

CREATE TABLE session (
    id serial PRIMARY KEY,
    program varchar,
    version varchar,
    worker integer,
    start_time timestamp DEFAULT now()
);

-- Rejestruje sesję programu i zwraca jej id.
CREATE FUNCTION session_add(p_program varchar, p_version varchar, p_worker integer) RETURNS integer AS $$
    INSERT INTO session (program, version, worker) VALUES (p_program, p_version, p_worker) RETURNING id;
$$ LANGUAGE sql;

CREATE SEQUENCE current_session_id_key;

CREATE TABLE current_session (
    id integer PRIMARY KEY,
    pid integer,
    worker integer,
    client_addr varchar(30),
    program varchar,
    version varchar,
    start_time timestamp
);

-- status_index: 0 czeka, 1 tekst zapisany, 2 brak tekstu
CREATE TABLE attach (
    id serial PRIMARY KEY,
    name varchar,
    attachment oid,
    attachment_text text,
    status_index integer NOT NULL DEFAULT 0
);

CREATE TABLE product_type_attachment (
    id serial PRIMARY KEY,
    name varchar,
    attachment oid,
    attachment_text text,
    status_index integer NOT NULL DEFAULT 0
);

CREATE TABLE kb_attach (
    id serial PRIMARY KEY,
    name varchar,
    kb_attachment oid,
    kb_attachment_text text,
    status_index integer NOT NULL DEFAULT 0
);

CREATE TABLE email_detail (
    id serial PRIMARY KEY,
    name varchar,
    content_type varchar,
    attachment integer,
    content oid,
    content_text text,
    status_index integer NOT NULL DEFAULT 0
);

CREATE TABLE communicator_message (
    id serial PRIMARY KEY,
    attach_file_name varchar,
    attach_file oid,
    attach_file_text text,
    status_index integer NOT NULL DEFAULT 0
);

-- Powiadamia docreadera (NOTIFY na kanale z argumentu) o wierszu czekającym na przetworzenie.
CREATE FUNCTION doc_reader_notify() RETURNS trigger AS $$
BEGIN
    PERFORM pg_notify(TG_ARGV[0], '');
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER doc_reader_change AFTER INSERT OR UPDATE ON attach
    FOR EACH ROW WHEN (NEW.status_index = 0) EXECUTE FUNCTION doc_reader_notify('doc_reader_change_a');
CREATE TRIGGER doc_reader_change AFTER INSERT OR UPDATE ON product_type_attachment
    FOR EACH ROW WHEN (NEW.status_index = 0) EXECUTE FUNCTION doc_reader_notify('doc_reader_change_p');
CREATE TRIGGER doc_reader_change AFTER INSERT OR UPDATE ON kb_attach
    FOR EACH ROW WHEN (NEW.status_index = 0) EXECUTE FUNCTION doc_reader_notify('doc_reader_change_k');
CREATE TRIGGER doc_reader_change AFTER INSERT OR UPDATE ON email_detail
    FOR EACH ROW WHEN (NEW.status_index = 0) EXECUTE FUNCTION doc_reader_notify('doc_reader_change_e');
CREATE TRIGGER doc_reader_change AFTER INSERT OR UPDATE ON communicator_message
    FOR EACH ROW WHEN (NEW.status_index = 0) EXECUTE FUNCTION doc_reader_notify('doc_reader_change_c');
